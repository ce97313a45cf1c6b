package com.zennolor.ap.hebd.ford.jni;

/**
 * HTTP request for P2P
 */
public class P2PHttpRequest {
    /**
     * Http method, eg. GET, POST
     */
    private String mHttpMethod;
    /**
     * Absolute file path of HTTP POST data
     */
    private String mFilePath;
    /**
     * HTTP URL
     */
    private String mUrl;
    /**
     * Size of HTTP data
     */
    private int mBodySize;
    /**
     * HTTP header key array
     */
    private String[] mHeaderKeyArray;
    /**
     * HTTP header value array, index of key and value is match
     */
    private String[] mHeaderValueArray;
    /**
     * HTTP POST data
     */
    private byte[] mBody;

    /**
     * Get HTTP POST data
     * @return body, if no, return null
     */
    public byte[] getBody() {
        // This is null until setBody is called.
        return mBody;
    }

    /**
     * Get size of body
     * @return size, if no, return 0
     */
    public int getBodySize() {
        // This is 0 until it is set, and nothing ties it to the actual body length.
        return mBodySize;
    }

    /**
     * Get absolute file path of HTTP POST data
     * @return file path which save the post data
     */
    public String getFilePath() {
        // The file path and the in-memory body are independent fields, and this class does not
        // choose between them.
        return mFilePath;
    }

    /**
     * Get header key list
     * The index of keys and values are matched
     * @return header keys
     */
    public String[] getHeaderKeyArray() {
        return mHeaderKeyArray;
    }

    /**
     * Get header value list
     * @return header values
     */
    public String[] getHeaderValueArray() {
        return mHeaderValueArray;
    }

    /**
     * Get HTTP method
     * @return GET, POST, etc.
     */
    public String getHttpMethod() {
        return mHttpMethod;
    }

    /**
     * Get request URL
     * @return full path of URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Set body to POST
     * @param body body data byte array
     */
    public void setBody(byte[] body) {
        // The caller's array itself is stored, not a copy, so later changes to it show through
        // getBody.
        this.mBody = body;
    }

    /**
     * Set body size
     * @param bodySize body size, in bytes
     */
    public void setBodySize(int bodySize) {
        // This is not derived from body.length. A 10-byte body can be stored with any size value.
        this.mBodySize = bodySize;
    }

    /**
     * Set body data in file path
     * @param filePath file path contains the absolute file name
     */
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    /**
     * Set header keys
     * index of keys and values are matched
     * @param headerKeyArray header key list
     */
    public void setHeaderKeyArray(String[] headerKeyArray) {
        // The array is stored by reference, and its length is never checked against the value
        // array.
        this.mHeaderKeyArray = headerKeyArray;
    }

    /**
     * Set header values
     * index of keys and values are matched
     * @param headerValueArray header value list
     */
    public void setHeaderValueArray(String[] headerValueArray) {
        // The array is stored by reference. Value i is paired with key i, so both arrays need the
        // same order and length.
        this.mHeaderValueArray = headerValueArray;
    }

    /**
     * Set HTTP method, GET, POST, etc
     * @param httpMethod http method
     */
    public void setHttpMethod(String httpMethod) {
        this.mHttpMethod = httpMethod;
    }

    /**
     * Set URL
     * @param url request absolute URL
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }
}
