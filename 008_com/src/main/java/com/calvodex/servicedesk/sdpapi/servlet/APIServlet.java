package com.calvodex.servicedesk.sdpapi.servlet;

/**
 * The older API's servlet, under whose name WebRemoteAPIServlet logs; it serves no call of its own here (the v2 API is
 * SDPAPIV2Servlet's).
 */
public class APIServlet {
}
