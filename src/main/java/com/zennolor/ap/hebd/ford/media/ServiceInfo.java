/*
 * Mutable holder of a service's name, URL, enabled flag and description; only name and URL have
 * accessors.
 */
package com.zennolor.ap.hebd.ford.media;

public class ServiceInfo {
	public String name = null;
	public boolean enabled = false;
	public String url = null;
    public String description = null;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

}
