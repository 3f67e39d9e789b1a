/*
 * Stand-in for the maker's web-client view framework (com.adventnet.client): the context of one view
 * being served. The host (ViewServlet) makes it for a request; a view's state parameters live in the
 * session under the view's name, so a filter set once is kept for the next request of that view; one not
 * kept yet is taken from the view's request (its URL's parameter of that name), as the page that shows the
 * view hands it over.
 */
package com.adventnet.client.view.web;

import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext {

    private final String uniqueId;
    private final HttpServletRequest request;
    private final ViewModel model;
    private Object viewModel;

    public ViewContext(String uniqueId, HttpServletRequest request, ViewModel model) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.model = model;
    }

    /** The context of the view for the request, outside its own rendering (e.g. to set its state parameters). */
    public static ViewContext getViewContext(Object uniqueId, Object viewName, HttpServletRequest request) {
        return new ViewContext(String.valueOf(uniqueId), request, new ViewModel(String.valueOf(viewName), new HashMap<>(), new WritableDataObject()));
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The view's configuration. */
    public ViewModel getModel() {
        return model;
    }

    /** What the view's controller made of it (a table view's TableViewModel). */
    public Object getViewModel() {
        return viewModel;
    }

    public void setViewModel(Object viewModel) {
        this.viewModel = viewModel;
    }

    public Object getStateParameter(String name) {
        Object value = state(false).get(name);
        return value != null ? value : request.getParameter(name);
    }

    public void setStateParameter(String name, Object value) {
        state(true).put(name, value);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> state(boolean create) {
        HttpSession session = request.getSession(create);
        if (session == null) {
            return new HashMap<>();
        }
        String key = "VIEW_STATE_" + uniqueId;
        Map<String, Object> state = (Map<String, Object>) session.getAttribute(key);
        if (state == null) {
            state = new HashMap<>();
            session.setAttribute(key, state);
        }
        return state;
    }
}
