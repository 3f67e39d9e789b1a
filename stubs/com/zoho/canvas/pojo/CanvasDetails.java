/*
 * Plain stand-in for the canvas library's description of one canvas view (its name, module tab, design and who
 * made or changed it). The library is not rebuilt: this only holds what the service desk sets.
 */
package com.zoho.canvas.pojo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the values passed to its constructor and setters in fields and has no getters, so nothing
 * set on an instance can be read back through this class.
 */
public class CanvasDetails {

    private String canvasName;
    private Long canvasId;
    private Long tabId;
    private int featureType;
    private int status;
    private Long layoutId;
    private Long createdBy;
    private long createdTime;
    private Long modifiedBy;
    private long modifiedTime;
    private JSONArray childrenInfo;
    private JSONObject uiDetails;
    private int source;
    private JSONObject canvasProps;
    private boolean parseNeed;

    public CanvasDetails(String canvasName) {
        this.canvasName = canvasName;
    }

    public void setCanvasId(long canvasId) {
        this.canvasId = canvasId;
    }

    public void setCanvasName(String canvasName) {
        this.canvasName = canvasName;
    }

    public void setTabId(Long tabId) {
        this.tabId = tabId;
    }

    public void setFeatureType(int featureType) {
        this.featureType = featureType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLayoutId(Long layoutId) {
        this.layoutId = layoutId;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setChildrenInfo(JSONArray childrenInfo) {
        this.childrenInfo = childrenInfo;
    }

    public void setUiDetails(JSONObject uiDetails) {
        this.uiDetails = uiDetails;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setCanvasProps(JSONObject canvasProps) {
        this.canvasProps = canvasProps;
    }

    public void setParseNeed(boolean parseNeed) {
        this.parseNeed = parseNeed;
    }
}
