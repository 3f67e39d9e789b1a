// Stand-in for the security layer (com.adventnet.iam.security): the request of the current thread
// and the validation of a request against the URL and action rules of its filter context; the
// content type of a file (detected by Apache Tika) and the validation of an uploaded file.
package com.adventnet.iam.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import org.apache.tika.Tika;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
    private static final Tika TIKA = new Tika();

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    public static void setCurrentRequest(HttpServletRequest request) {
        CURRENT_REQUEST.set(request);
    }

    /** The context whose security rules apply to the request: the API wrapper's context, else the servlet context path; null for no request. */
    public static String getContextPath(HttpServletRequest request) {
        return request instanceof APIRequestWrapper ? ((APIRequestWrapper) request).getContext() : request == null ? null : request.getContextPath();
    }

    public static String getValidValue(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * Finds the action rule of the request (URL rule, HTTP method, operation parameter) and checks
     * each JSON parameter against the action's input template. A request from outside (not one
     * that the v3 API makes itself, whose roles the API checks) must also come from a signed-in user
     * (AuthUtil's credential) where its rule requires authentication, with one of the rule's roles
     * where it names any. The checked values and the action rule are kept in the request's
     * SecurityRequestWrapper, set as its attribute. A request that no rule allows is refused.
     */
    public static void validateRequest(HttpServletRequest request) {
        String context = getContextPath(request);
        SecurityFilterProperties properties = SecurityFilterProperties.getInstance(context);
        URLRule urlRule = properties == null ? null : properties.getURLRule(request.getRequestURI(), request.getMethod());
        if (urlRule == null) {
            throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        Map<String, ActionRule> actions = urlRule.getActionRuleLookupMap().get(request.getMethod().toUpperCase());
        String operation = getValidValue(urlRule.getActionParamName() == null ? null : request.getParameter(urlRule.getActionParamName()), "ZSEC_DEFAULT_OPERATION_VALUE");
        ActionRule action = actions == null ? null : actions.get(operation);
        if (action == null) {
            throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        if (!(request instanceof APIRequestWrapper)) {
            Credential user = AuthUtil.getUserCredential();
            if (action.isAuthenticationRequired() && user == null) {
                throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
            if (action.getRoles() != null && (user == null || action.getRoles().stream().noneMatch(user.getRoles()::contains))) {
                throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
        request.setAttribute(SecurityRequestWrapper.class.getName(), wrapper);
        wrapper.setURLActionRule(action);
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            String value = param.getValue() == null || param.getValue().length == 0 ? null : param.getValue()[0];
            if (value != null && value.trim().startsWith("{")) {
                JSONObject json;
                try {
                    json = new JSONObject(value);
                } catch (Exception e) {
                    throw new IAMSecurityException("JSON_PARSE_ERROR", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
                if (JSONTemplateRule.isDefined(action.getInputTemplate())) {
                    json = JSONTemplateRule.validateJSONObject(param.getKey(), json, action.getInputTemplate());
                }
                wrapper.putValidatedJSON(param.getKey(), json);
            }
        }
    }

    /** The request's URI as the client sent it (path, without the query). */
    public static String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI();
    }

    /** The URI with repeated slashes joined and "." and ".." segments resolved. */
    public static String getNormalizedURI(String uri) {
        return uri == null ? null : java.net.URI.create(uri.replaceAll("/{2,}", "/")).normalize().getRawPath();
    }

    /** The path of the request within its context (the URI less the context path). */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        return context != null && !context.isEmpty() && uri.startsWith(context) ? uri.substring(context.length()) : uri;
    }

    /** The content type of the file, from its bytes and its name. */
    public static String getMimeTypeUsingTika(File file, String fileName) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return TIKA.detect(in, fileName != null ? fileName : file.getName());
        }
    }

    /** The content type of the stream, from its first bytes (the stream must support mark, as a BufferedInputStream does). */
    public static String getMimeTypeUsingTika(InputStream in, String fileName) throws IOException {
        return TIKA.detect(in, fileName);
    }

    /**
     * Checks an uploaded file against its rule: not empty, within the size, an allowed extension, a
     * name that fits the name rule and a content type of the rule's set; takes the EXIF metadata
     * out of a JPEG image when the rule asks. Throws IAMSecurityException at the first failure.
     */
    public static void validateFileViaApi(UploadFileRule rule, File file, String fileName, String rootPath) throws IOException {
        String field = rule.getFieldName();
        if (file == null || !file.isFile() || file.length() == 0) {
            throw IAMSecurityException.forField("EMPTY_FILE_NOT_ALLOWED", field, null, fileName);
        }
        if (rule.getMaxSizeInBytes() >= 0 && file.length() > rule.getMaxSizeInBytes()) {
            throw IAMSecurityException.forField("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", field, null, fileName);
        }
        int dot = fileName.lastIndexOf('.');
        if (!rule.isAllowedExtension(dot < 0 ? "" : fileName.substring(dot + 1))) {
            throw IAMSecurityException.forField("INVALID_FILE_EXTENSION", field, null, fileName);
        }
        if (rule.getFileNameRule() != null) {
            rule.getFileNameRule().validate(field, fileName);
        }
        String contentType = getMimeTypeUsingTika(file, fileName);
        if (!rule.isAllowedContentType(contentType)) {
            throw IAMSecurityException.forField("UNMATCHED_FILE_CONTENT_TYPE", field, null, fileName);
        }
        if (rule.isRemoveExif() && "image/jpeg".equals(contentType)) {
            removeExif(file);
        }
    }

    /** Rewrites a JPEG file without its APP1 (EXIF) segments; the image data after the scan start is kept as it is. */
    private static void removeExif(File file) throws IOException {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length);
        out.write(jpeg, 0, 2);
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            if (marker == 0xDA) {
                break;
            }
            if (marker != 0xE1) {
                out.write(jpeg, pos, Math.min(length + 2, jpeg.length - pos));
            }
            pos += length + 2;
        }
        out.write(jpeg, Math.min(pos, jpeg.length), Math.max(0, jpeg.length - pos));
        Files.write(file.toPath(), out.toByteArray());
    }

    /** A document builder that reads no external entities or DTDs (so that no XML input reaches outside files). */
    public static javax.xml.parsers.DocumentBuilder getDocumentBuilder() {
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            factory.setXIncludeAware(false);
            return factory.newDocumentBuilder();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The element's attributes, by name. */
    public static java.util.HashMap<String, String> convertToMap(org.w3c.dom.Element element) {
        java.util.HashMap<String, String> attributes = new java.util.HashMap<>();
        org.w3c.dom.NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        return attributes;
    }

    /** Whether the whole value matches the regular expression; a null value matches none. */
    public static boolean matchPattern(String value, String regex) {
        return value != null && java.util.regex.Pattern.matches(regex, value);
    }
}
