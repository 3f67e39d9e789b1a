/*
 * Stand-in for the maker's web-client view framework: the content areas of the user's page, kept in
 * the session by name.
 */
package com.adventnet.client.view.dynamiccontentarea.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DynamicContentAreaAPI {

    public static DynamicContentAreaModel getDynamicContentAreaModel(HttpServletRequest request, String contentAreaName) {
        String key = "DCA_" + contentAreaName;
        DynamicContentAreaModel model = (DynamicContentAreaModel) request.getSession().getAttribute(key);
        if (model == null) {
            model = new DynamicContentAreaModel();
            request.getSession().setAttribute(key, model);
        }
        return model;
    }

    /**
     * Shows the target view in the source view's content area: its current item becomes the target
     * view, with the parameters ("A=1&B=2&") as its state.
     */
    public static void handleNavigationAction(ViewContext source, HttpServletRequest request, String targetView, String parameters) throws Exception {
        String contentAreaName = (String) source.getModel().getViewConfiguration().getFirstValue("UINavigationConfig", 2);
        ViewContext target = new ViewContext(targetView, request, new ViewModel(targetView, new HashMap<>(), null));
        for (String pair : parameters.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                target.setStateParameter(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        getDynamicContentAreaModel(request, contentAreaName).setCurrentItem(target);
    }
}
