package com.calvodex.servicedesk.mvc;

/** Where the web client goes after an action: a page forwarded to, or a URL redirected to. */
public class ActionForward {

    private final String path;
    private final boolean redirect;

    public ActionForward(String path, boolean redirect) {
        this.path = path;
        this.redirect = redirect;
    }

    public String getPath() {
        return path;
    }

    public boolean getRedirect() {
        return redirect;
    }
}
