/*
 * Routes GET and POST requests through a JSON route table that is read from ui_routes.json and
 * kept in CacheUtil. process takes a module name from the URL and finds its route entry, first by
 * exact key and then by any key containing '|' used as a regex. Depending on the entry, it runs a
 * struts-style action by reflection, maps a sub-path to a JSP, or uses the entry's string as the
 * JSP. The resulting path is then forwarded to or redirected. Action instances are created once
 * and kept in instanceMap for reuse on later requests.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebClientServlet extends HttpServlet  {

    /**
     * Class name used when a struts config names no form. For this class the reflective reset and
     * populateFormValues calls are skipped.
     */
    private final String defaultFormFile = "com.calvodex.servicedesk.mvc.ActionForm";             //NO I18N

    /**
     * For these URLs, the whole URL without its leading slash becomes the route key instead of
     * being split into segments.
     */
    final String[] multiPathActions = {"/RestAPI/TwoFactorAction", "/RestAPI/WC/TwoFactorAction", "/change/EditBF.do", "/change/EditChangeRoles.do"};//NO I18N
    /**
     * Internal dispatch paths for which getActionURL uses the container's dispatcher path instead
     * of the request URI.
     */
    String[] requestDispatcherPaths = {"/TFALogin.do"};

    /**
     * Holds action instances keyed by action class name. Each class is created once and then
     * reused by every later request that routes to it.
     */
    private HashMap instanceMap = new HashMap();

    /**
     * Pairs the route key that matched with its config value, which may be a JSONObject or a
     * string path.
     */
    private static class RouteMatch { // NO I18N
        private final String key; // NO I18N
        private final Object config; // NO I18N

        private RouteMatch(String key, Object config) { // NO I18N
            this.key = key;
            this.config = config;
        }
    }

    private void process (HttpServletRequest request,
                          HttpServletResponse response)
                          throws IOException, ServletException {

        try {
            boolean isRedirect = false;
            // Passed to every ActionMapping, so any action can forward to AuthError without its
            // own forward entry.
            JSONObject globalForwards = new JSONObject();
            globalForwards.put("AuthError", "/jsp/AuthError.jsp"); // NO I18N
            // Fallback target that is used when no route matches the module.
            String returnJsp = "/ui/home?view_type=my_view";  // NO I18N

            String url = getActionURL(request);
            String[] modules = url.split("/");
            String module = "home";
            // modIdx records which URL segment held the module, so the paths branch can read the
            // segments that follow it.
            int modIdx = 1;
            boolean isMultiPathAction = Arrays.asList(multiPathActions).contains(url);
            if(!isMultiPathAction) {//NO I18N
                // For example, '/app/request/5' splits into ['', 'app', 'request', '5'], giving
                // module 'request' at index 2. '/request' gives ['', 'request'] and module
                // 'request' at index 1. '/' splits to an empty array and keeps 'home'.
                if(modules.length > 2) {
                    module = modules[2];
                    modIdx = 2;
                }
                else if(modules.length == 2) {
                    module = modules[1];
                }
            } else {
                // For example, '/change/EditBF.do' becomes the key 'change/EditBF.do'.
                module = url.substring(1);
            }

            JSONObject configObj = getWebclientJSPConfigJSON();

            RouteMatch routeMatch = resolveRouteMatch(configObj, module);
            if(routeMatch != null) { //Configuration available
                Object config = routeMatch.config; // NO I18N
                if(config instanceof JSONObject) {
                JSONObject moduleConfig = (JSONObject) config;
                if(moduleConfig.has("struts")) { // NO I18N
                    JSONObject strutsConfig = moduleConfig.getJSONObject("struts"); // NO I18N
                    JSONObject forwardConfig = strutsConfig.optJSONObject("forwards");    // NO I18N
                    ActionMapping mapping = new ActionMapping(forwardConfig,globalForwards);
                    String actionClassFile = strutsConfig.getString("actionClass"); // NO I18N
                    String param = strutsConfig.optString("parameter");    // NO I18N
                    // Only these three parameter names make the action method come from the
                    // request. Any other value keeps execute.
                    boolean isParamConfigured=param.equals("action")||param.equals("method")||param.equals("execute");

                    String actionFormFile = strutsConfig.optString("form", defaultFormFile);  // NO I18N

                    Class formClass = Class.forName(actionFormFile);
                    Object formInstance = formClass.newInstance();

                    // A custom form is reset against the mapping and then filled from the request,
                    // both through reflection by method name. The default form is used as newly
                    // constructed.
                    if(!defaultFormFile.equals(actionFormFile)) {
                        Class[] actionFormSetterParams = {HttpServletRequest.class,  HttpServletResponse.class};
                        Class[]  actionFormResetParams= {ActionMapping.class, HttpServletRequest.class};
                        formClass.getMethod("reset", actionFormResetParams).invoke(formInstance, mapping, request);
                        formClass.getMethod("populateFormValues", actionFormSetterParams).invoke(formInstance, request, response);
                    }

                    Class actionClass = Class.forName(actionClassFile);
                    Class[] execParams = { ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class};
                    Object acionInstance = null;
                    // Instances are cached per class name in a plain HashMap that is shared by all
                    // requests.
                    if (instanceMap.containsKey(actionClassFile)) {
                        acionInstance = instanceMap.get(actionClassFile);
                    } else {
                        acionInstance = actionClass.newInstance();
                        instanceMap.put(actionClassFile, acionInstance);
                    }
                    String methodName = "execute";
                    // The request parameter named by the config gives the method to call after
                    // SecurityUtil strips characters from it. A null or empty result becomes
                    // 'unspecified'. The method must take (ActionMapping, ActionForm,
                    // HttpServletRequest, HttpServletResponse), otherwise getMethod throws and the
                    // request ends in a ServletException.
                    if(isParamConfigured) {
                        methodName = SecurityUtil.getInstance().removeOSCommandInjectionChars(request.getParameter(param));
                        methodName = methodName != null && !"".equals(methodName) ? methodName : "unspecified" ; // NO I18N
                    }
                    ActionForward forward = (ActionForward) actionClass.getMethod(methodName, execParams).invoke(acionInstance, mapping, formInstance, request, response);

                    // A null forward sets returnJsp to null, which skips the forward or redirect
                    // step below.
                    if (forward != null) {
                        returnJsp = forward.getPath();
                        isRedirect = forward.getRedirect();
                    }
                    else{
                        returnJsp = null;
                    }

                    // The form is published under formBeanName in the configured scope, which
                    // defaults to request. If no name is configured, the form is not stored.
                    String scope = strutsConfig.optString("scope", "request");
                    String formName = strutsConfig.optString("formBeanName");
                    if(formName!=null && !formName.equals("")) {
                        associateFormBean(request, formInstance, formName, scope);
                    }

                    // The whole route table is stored on both the request and the servlet context.
                    request.setAttribute("sdp.taglib.MODULE", configObj);
                    request.getServletContext().setAttribute("sdp.taglib.MODULE", configObj);
                }
                else if(moduleConfig.has("paths")) {// NO I18N

                    JSONObject pathConfig = moduleConfig.getJSONObject("paths");
                    String path;
                    // The segment after the module picks the path key, and 'default' is used when
                    // the module is the last segment. For example, '/app/request/details/42' gives
                    // module 'request', path 'details', and then page 42.
                    if(modIdx == modules.length-1) {
                        path = "default";
                    }else {
                        modIdx+=1;
                        path = modules[modIdx];
                    }


                    // An unknown path falls back to the 'default' entry, and getString throws if
                    // that entry is missing too.
                    if(pathConfig.has(path)) {
                        returnJsp = pathConfig.getString(path);
                    } else {
                        returnJsp =  pathConfig.getString("default");
                    }

                    // A numeric segment becomes an entityId query parameter. It is either the path
                    // segment itself or the segment after a non-numeric path. For example,
                    // '/app/request/42' looks up key '42', falls back to default if that key is
                    // absent, and then appends ?entityId=42.
                    Long page = null;
                    if(StringUtil.isNumeric(path)) {
                        page =  Long.parseLong(path);
                    } else {
                        if(modIdx!=modules.length-1){
                            modIdx+=1;
                            if(StringUtil.isNumeric(modules[modIdx])){
                                page =  Long.parseLong(modules[modIdx]);
                            }
                        }
                    }

                    if(page!=null) {
                        returnJsp+= "?entityId=" + page; // NO I18N
                    }
                }
                    } else {
                        // A non-object config is taken as the target JSP path itself, and a
                        // non-string value fails the cast.
                        returnJsp = (String) config;
                    }
            }

            if(returnJsp != null) {
                // ORIGINAL_URI holds only the module, not the full URL.
                request.setAttribute("ORIGINAL_URI", "/" + module); // NO I18N
                if(isRedirect) {
                    // Redirect paths starting with '/' are prefixed with the context path. Other
                    // paths are sent as given.
                    if(returnJsp.startsWith("/")) { //No I18N
                        returnJsp = request.getContextPath() + returnJsp;
                    }
                    response.sendRedirect(response.encodeRedirectURL(returnJsp));
                } else {
                    ServletContext context = request.getServletContext();
                    // Forwarding after the response is committed throws IllegalStateException, so
                    // the forward is skipped in that case.
                    if(!response.isCommitted()){
                            context.getRequestDispatcher(returnJsp).forward(request,response);
                    }
                }
            }
        }
        catch(Exception e) {
            // Every failure, including reflection, JSON and class-loading errors, reaches the
            // container as a ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * An exact key wins. Otherwise, keys containing '|' are tried as regexes in the JSON object's
     * key iteration order, and the first full match is returned. For example, key
     * 'request|problem' matches module 'problem'. Struts entries are skipped in the pattern pass,
     * and null means no route matched.
     */
    private RouteMatch resolveRouteMatch(JSONObject configObj, String module) {
        if(configObj.has(module)) {
            return new RouteMatch(module, configObj.get(module));
        }
        Iterator keys = configObj.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            if(!isRegexKey(key)) {
                continue;
            }
            Object config = configObj.get(key);
            if(isStrutsConfig(config)) {
                continue; //struts routes are never matched by pattern
            }
            if(regexMatches(key, module)) {
                return new RouteMatch(key, config);
            }
        }
        return null;
    }

    private boolean isRegexKey(String key) {
        // A key counts as a pattern only if it contains the alternation bar.
        return key != null && key.indexOf('|') >= 0;
    }

    private boolean isStrutsConfig(Object config) {
        return config instanceof JSONObject && ((JSONObject) config).has("struts"); //NO I18N
    }

    private boolean regexMatches(String regex, String value) {
        try {
            // matches() requires the whole module to match. A key that is not a valid pattern
            // counts as no match, and the pattern is compiled again on every call.
            return Pattern.compile(regex).matcher(value).matches();
        } catch(PatternSyntaxException ex) {
            return false;
        }
    }

    /**
     * Scope is matched case-insensitively. Any value other than application, request or session
     * throws IllegalArgumentException, which process wraps in a ServletException. The bean name is
     * also put on the request under sdp.taglib.MAPPING.
     */
    private void associateFormBean(HttpServletRequest request, Object form, String name, String scope) {
        scope = scope.toLowerCase();
        switch(scope) {
            case "application":
            {
                    this.getServletContext().setAttribute(name, form);
                break;
            }
            case "request":
            {
                    request.setAttribute(name, form);
                break;
            }
            case "session":
            {
                    request.getSession().setAttribute(name, form);
                break;
            }
            default:
                throw new IllegalArgumentException("jsp.error.page.invalid.scope"); // NO I18N
        }
        request.setAttribute("sdp.taglib.MAPPING", name);
    }

    public void doPost (HttpServletRequest request,
                    HttpServletResponse response) throws IOException, ServletException {
        process (request, response);
    }

    public void doGet (HttpServletRequest request,
                   HttpServletResponse response) throws IOException, ServletException {
        process (request, response);
    }

    /**
     * Reads conf/ui_routes.json from one directory above the working directory and caches it under
     * UI_ROUTES, so later calls use the cached copy. If the file is missing, null is returned and
     * nothing is cached, so the file is checked again on the next call. Read errors are printed
     * and are not rethrown.
     */
    private JSONObject getWebclientJSPConfigJSON() throws Exception {
        JSONObject configObj = (JSONObject) CacheUtil.getFromCache("UI_ROUTES");
        try{
        if(configObj == null) {
            String config_filepath = System.getProperty("user.dir") + File.separator+".."+File.separator+"conf"+File.separator+"ui_routes.json";//NO I18N
			File file = new File(config_filepath);
			if(file.exists()) {
				configObj = CommonUtil.getInstance().readJSONFile(config_filepath);
                ArrayList list = new ArrayList();
                CacheUtil.addToCache("UI_ROUTES",configObj,list);
            }
          }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return configObj;
    }

    private String getActionURL(HttpServletRequest request) {
        String requestDispatcherURL = (String) request.getAttribute("org.apache.catalina.core.DISPATCHER_REQUEST_PATH"); //NO I18N
        // If the container recorded one of requestDispatcherPaths as the dispatcher path, that
        // path is routed. Otherwise the request URI from the IAM SecurityUtil is used.
        return Arrays.asList(requestDispatcherPaths).contains(requestDispatcherURL) ? requestDispatcherURL : com.adventnet.iam.security.SecurityUtil.getRequestURI(request);
    }
}
