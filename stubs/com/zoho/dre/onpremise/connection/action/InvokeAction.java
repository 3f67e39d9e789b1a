/*
 * Stand-in for the script engine's connection call (com.zoho.dre.onpremise.connection.action): sends the
 * request to its URL over HttpURLConnection with the headers and body given and answers the response's
 * code and text. The engine's stored connections (their OAuth tokens, named by the link name) are not
 * rebuilt: the request goes out with the headers it was given.
 */
package com.zoho.dre.onpremise.connection.action;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InvokeAction {

    public static Map<String, Object> executeInvokeURL(String linkName, String url, String requestType, Map<String, String> headers,
            Map<String, ?> parameters, String content, boolean isFileUpload, boolean isBinaryResponse, Object fileContent) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
        }
        String target = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod(requestType == null ? "GET" : requestType.toUpperCase());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (content != null && !content.isEmpty() && !"GET".equalsIgnoreCase(requestType)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream body = in) {
                    body.transferTo(text);
                }
            }
            Map<String, Object> response = new HashMap<>();
            response.put("responseCode", code);
            response.put("responseText", text.toString(StandardCharsets.UTF_8));
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
