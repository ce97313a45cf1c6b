package com.zennolor.ap.hebd.ford.jni;

/**
 * HTTP response for P2P
 */
public class P2PHttpResponse {
    /**
     * Status code
     */
    private int mStatusCode;
    /**
     * Header key list
     */
    private String[] mHeaderKeyArray;
    /**
     * Header value list, index of key and value is match
     */
    private String[] mHeaderValueArray;
    /**
     * Body data
     */
    private byte[] mBody;
    /**
     * Body size
     */
    private int mBodySize;

    /**
     * Get body data
     * @return body data
     */
    public byte[] getBody() {
        return mBody;
    }

    /**
     * Get body size
     * @return body size, in bytes
     */
    public int getBodySize() {
        return mBodySize;
    }

    /**
     * Get header keys
     * Need match with the index of header values
     * @return header keys if no, return null
     */
    public String[] getHeaderKeyArray() {
        return mHeaderKeyArray;
    }

    /**
     * Get header values
     * index need match with header keys
     * @return header values, need match with header keys
     */
    public String[] getHeaderValueArray() {
        return mHeaderValueArray;
    }

    /**
     * Get status code of response
     * @return status code
     */
    public int getStatusCode() {
        // This is 0 until setStatusCode runs, and 0 is not an HTTP status code.
        return mStatusCode;
    }

    /**
     * The caller's array is stored by reference, and the body size is kept separately.
     */
    public void setBody(byte[] body) {
        this.mBody = body;
    }

    /**
     * Nothing here keeps this equal to the length of the body array.
     */
    public void setBodySize(int bodySize) {
        this.mBodySize = bodySize;
    }

    /**
     * Keys pair with values by index, and the two array lengths are never compared.
     */
    public void setHeaderKeyArray(String[] headerKeyArray) {
        this.mHeaderKeyArray = headerKeyArray;
    }

    public void setHeaderValueArray(String[] headerValueArray) {
        this.mHeaderValueArray = headerValueArray;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

}
