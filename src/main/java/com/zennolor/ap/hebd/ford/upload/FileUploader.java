package com.zennolor.ap.hebd.ford.upload;

import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.P2PHttpRequest;
import com.zennolor.ap.hebd.ford.jni.P2PHttpResponse;

import java.util.ArrayList;
import java.util.List;

public class FileUploader {

    /**
     * A ".mpo" suffix in any case (e.g. "a.MPO") yields image/mpo. No dot, or a dot only at index
     * 0, keeps the given type.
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
        // Only JPEG is rechecked, because MPO files can be reported as image/jpeg.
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

        List< String > localHeaders = new ArrayList<String>();
        List< String > localValues = new ArrayList<String>();

        localHeaders.add( "Content-Type" );
        localValues.add( mimeType );

        localHeaders.add( "transferMode.dlna.org" );
        localValues.add( "Background" );

        localHeaders.add( "Expect" );
        localValues.add( "100-Continue" );

        // headers and values are parallel arrays; index i of each forms one header.
        String headers[] = new String[ localHeaders.size() ];
        String values[] = new String[ localValues.size() ];

        for( int i=0; i<localHeaders.size(); ++i ) {
            headers[i] = localHeaders.get(i);
            values[i] = localValues.get(i);
        }

        P2PHttpResponse httpResponse = new P2PHttpResponse();

        int result = DLNAConnect.getInstance().executeHttpRequest( host, httpRequest, httpResponse, headers, values, 30 );

        // A negative result means the request failed; success also requires HTTP 200.
        if ( result < 0 ) {
            return false;
        }

        return httpResponse.getStatusCode() == 200;
    }

    /**
     * The extension argument is used as the MIME type.
     */
    public boolean upload( String dstAddr, String dstPath, String filePath, String extension ) {
        return uploadFile( dstAddr, dstPath, filePath, extension );
    }
}
