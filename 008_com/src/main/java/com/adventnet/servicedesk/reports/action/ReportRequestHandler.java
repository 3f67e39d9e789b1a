package com.adventnet.servicedesk.reports.action;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Sends a report made for a request back as a file to save. */
public class ReportRequestHandler {

    /**
     * The report's bytes as an attachment "report.<type>": the type given (zip for a protected
     * report), else the request's file_type (pdf, html, csv, xls).
     */
    public void sendAttachment(HttpServletRequest request, HttpServletResponse response, String type, ByteArrayOutputStream report) throws Exception {
        String fileType = type != null ? type : request.getParameter("file_type");
        fileType = fileType == null ? "csv" : fileType.toLowerCase().replaceAll("[^a-z]", "");
        String contentType;
        switch (fileType) {
            case "pdf":
                contentType = "application/pdf";
                break;
            case "html":
                contentType = "text/html";
                break;
            case "xls":
                contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case "zip":
                contentType = "application/zip";
                break;
            default:
                contentType = "text/csv";
        }
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename=\"report." + fileType + "\"");
        response.setContentLength(report.size());
        report.writeTo(response.getOutputStream());
        response.getOutputStream().flush();
    }
}
