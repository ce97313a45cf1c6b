/*
 * Exposes an HTTP GET reply through getters only: an int status plus header, body, content and
 * content type strings.
 */
package com.zennolor.ap.hebd.ford.dlna.common;

public class HttpGetResponse {
    private String bodyData;
    private String contentData;
    private String contentType;
    private String headerData;
    /**
     * Stays 0 until assigned, as do the strings at null.
     */
    private int status;

    public String getBodyData() {
        return bodyData;
    }

    public String getContentData() {
        return contentData;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHeaderData() {
        return headerData;
    }

    public int getStatus() {
        return status;
    }
}
