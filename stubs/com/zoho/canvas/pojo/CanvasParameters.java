/*
 * Plain stand-in for the canvas library's parameters of a call on canvas views (the library lays out a module's
 * record pages; it is not served by any registry and is not rebuilt): which views, by tab or by id.
 */
package com.zoho.canvas.pojo;

import java.util.List;

public class CanvasParameters {

    private Long tabId;
    private List<Long> canvasIds;

    public void setTabId(Long tabId) {
        this.tabId = tabId;
    }

    public void setCanvasIds(List<Long> canvasIds) {
        this.canvasIds = canvasIds;
    }

    public Long getTabId() {
        return tabId;
    }

    public List<Long> getCanvasIds() {
        return canvasIds;
    }
}
