package com.calvodex.flexilistview.util;

/** An action of a flexible list view's menu (FlexiAction), as the grid's tool bar shows it. */
public class FlexMenu {
    public Long viewId;
    public String name;
    public String title;
    public String styleClass;
    public String styleId;
    public String onPress;
    public Boolean separator;
}
