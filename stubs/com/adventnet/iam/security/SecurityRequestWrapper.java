// Stand-in for the security layer (com.adventnet.iam.security): the request as the security filter
// hands it on, with its JSON parameters parsed (and checked against their template once
// SecurityUtil.validateRequest has run), its multipart files and its user agent.
package com.adventnet.iam.security;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.json.JSONObject;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, JSONObject> validatedJSON = new HashMap<>();
    private ActionRule urlActionRule;
    private String streamContent;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The wrapper of the request, made once and kept as its attribute; null for no request. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        if (request == null || request instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) request;
        }
        Object wrapper = request.getAttribute(SecurityRequestWrapper.class.getName());
        if (wrapper == null) {
            wrapper = new SecurityRequestWrapper(request);
            request.setAttribute(SecurityRequestWrapper.class.getName(), wrapper);
        }
        return (SecurityRequestWrapper) wrapper;
    }

    void putValidatedJSON(String name, JSONObject value) {
        validatedJSON.put(name, value);
    }

    void setURLActionRule(ActionRule rule) {
        urlActionRule = rule;
    }

    /** The action rule that the request was validated against (SecurityUtil.validateRequest); null before. */
    public ActionRule getURLActionRule() {
        return urlActionRule;
    }

    public JSONObject getJSONObjectParameter(String name) {
        if (validatedJSON.containsKey(name)) {
            return validatedJSON.get(name);
        }
        String value = getParameter(name);
        return value == null ? null : new JSONObject(value);
    }

    /** The path of the request within its context, as its rules are matched. */
    public String getValidatedRequestPath() {
        return SecurityUtil.getRequestPath(this);
    }

    /** The body of the request as text (UTF-8), read once from its stream. */
    public String getFilteredStreamContent() throws java.io.IOException {
        if (streamContent == null) {
            streamContent = new String(getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        return streamContent;
    }

    public UserAgent getUserAgent() {
        return new UserAgent(getHeader("User-Agent"));
    }

    public boolean isMultipartRequest() {
        String type = getContentType();
        return type != null && type.toLowerCase().startsWith("multipart/");
    }

    /** The names of the request's uploads that the layer refused: this layer checks an upload only when the code asks (SecurityUtil.validateFileViaApi), so none at wrapping. */
    public List<String> getFailedUploads() {
        return new ArrayList<>();
    }

    /** Saves each file part of the request to a temporary file. */
    public List<UploadedFileItem> getMultipartFiles() throws Exception {
        List<UploadedFileItem> files = new ArrayList<>();
        for (Part part : getParts()) {
            if (part.getSubmittedFileName() != null) {
                File file = File.createTempFile("upload", ".tmp");
                Files.copy(part.getInputStream(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                UploadedFileItem item = new UploadedFileItem(part.getSubmittedFileName(), file);
                item.setRequestContentType(part.getContentType());
                files.add(item);
            }
        }
        return files;
    }
}
