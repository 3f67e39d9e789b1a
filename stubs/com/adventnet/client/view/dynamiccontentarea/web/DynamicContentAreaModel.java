/*
 * Stand-in for the maker's web-client view framework: a content area of the page, showing one item
 * (a view) that a list view navigates to.
 */
package com.adventnet.client.view.dynamiccontentarea.web;

import com.adventnet.client.view.web.ViewContext;

public class DynamicContentAreaModel {

    private ViewContext currentItem;

    public ViewContext getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(ViewContext currentItem) {
        this.currentItem = currentItem;
    }
}
