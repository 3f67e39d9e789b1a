package com.adventnet.servicedesk.helpdesk;

/** An entry of a choice list: its id, the name shown, and a title (its description). */
public class CommonListForm {

    private String id;
    private String name;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
