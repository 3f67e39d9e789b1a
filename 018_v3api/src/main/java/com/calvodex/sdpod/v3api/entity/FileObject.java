/*
 * Holds a file's metadata: name and id are fixed at construction, while content URL, content type
 * and size are filled in afterwards through setters. getAsJson packs all five into a JSONObject
 * under snake_case keys.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

public class FileObject {
	
	private String name,fileId;
	private String contentURL;
	
	private String contentType;
	/**
	 * Stays 0 until setSize is called.
	 */
	private long size;
	
	public FileObject(String name, String fileId) {
		this.name = name;
		this.fileId= fileId;
	}
	
	public String getContentURL() {
		return contentURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public String getFileId(){
		return fileId;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * A null content type or URL leaves that key out of the result, because org.json's put removes
	 * a key when given a null value.
	 */
	protected JSONObject getAsJson() {
		JSONObject obj = new JSONObject();
		obj.put("name", getName());
		obj.put("file_id", getFileId());
		obj.put("content_type", getContentType());
		obj.put("size", getSize());
		obj.put("content_url", getContentURL());
		return obj;
	}
}
