/*
 * Uploads a local file to a DLNA host as an HTTP POST sent through DLNAConnect. upload passes its
 * arguments to uploadFile, which corrects the MIME type for MPO images, builds parallel
 * header-name and header-value arrays, and reports success only for an HTTP 200 reply.
 */
package com.zennolor.ap.hebd.ford.upload;

import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.P2PHttpRequest;
import com.zennolor.ap.hebd.ford.jni.P2PHttpResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class FileUploader {

    /**
     * Example: "/x/pic.MPO" gives the suffix ".mpo" and returns "image/mpo". A path whose only dot
     * is at index 0 has no suffix and keeps the given type.
     */
    private String resolveMimeType( String filePath, String mimeType ) {

        String mpoMimeType = "image/mpo";
        String suffix = null;

        int index = filePath.lastIndexOf(".");
        if (index > 0) {
            suffix = filePath.substring(index);
            suffix = suffix.toLowerCase();
        }

        if (".mpo".equals(suffix)) {
            return mpoMimeType;
        }

        return mimeType;
    }

    private boolean uploadFile( String host, String url, String filePath, String mimeType ) {
        // Only a JPEG type is checked against the file suffix; every other type is sent unchanged.
        if ( mimeType.equals( "image/jpeg" ) ) {
            mimeType = resolveMimeType( filePath, mimeType );
        }

        // Should not happen.
        if ( mimeType == null ) {
            return false;
        }

        P2PHttpRequest httpRequest = new P2PHttpRequest();

        httpRequest.setHttpMethod( "POST" );
        httpRequest.setUrl( url );
        httpRequest.setFilePath( filePath );

        List< String > headerList = new ArrayList<String>();
        List< String > valueList = new ArrayList<String>();

        headerList.add( "Content-Type" );
        valueList.add( mimeType );

        headerList.add( "transferMode.dlna.org" );
        valueList.add( "Background" );

        headerList.add( "Expect" );
        valueList.add( "100-Continue" );

        String headers[] = new String[ headerList.size() ];
        String values[] = new String[ valueList.size() ];

        // Both lists are filled in pairs, so index i of headers and values always describes the
        // same header.
        for( int i=0; i<headerList.size(); ++i ) {
            headers[i] = headerList.get(i);
            values[i] = valueList.get(i);
        }

        P2PHttpResponse httpResponse = new P2PHttpResponse();

        int result = DLNAConnect.getInstance().executeHttpRequest( host, httpRequest, httpResponse, headers, values, 30 );

        // A negative result means the request itself failed; otherwise any status other than 200
        // also counts as a failure.
        if ( result < 0 ) {
            return false;
        }

        return httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    public boolean upload( String dstAddr, String dstPath, String filePath, String mimeType ) {
        return uploadFile( dstAddr, dstPath, filePath, mimeType );
    }
}
