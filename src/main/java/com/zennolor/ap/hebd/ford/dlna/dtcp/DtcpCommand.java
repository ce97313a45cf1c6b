/*
 * Wraps a single call into the DLNAConnect native layer. The caller sets a connection id and the
 * arguments that call needs, then calls execute, which returns the native result. DtcpManager
 * builds a fresh instance for each operation, so no state carries over between calls. The
 * thumbnail call alone yields data beyond an int, and execute stores it in payload for the caller
 * to read afterwards.
 */
package com.zennolor.ap.hebd.ford.dlna.dtcp;

import android.content.Context;
import android.util.Base64;

import com.zennolor.ap.hebd.ford.dlna.DlnaClient;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;

import java.io.ByteArrayOutputStream;

/**
 * One instance per native call. The connection id chooses which DLNAConnect call execute
 * makes, and the setters supply its arguments.
 */
public class DtcpCommand extends DlnaClient {
	
	/**
	 * Arguments read by execute; each connection id reads only its own subset, and unset fields
	 * keep these defaults.
	 */
	private String keyId = null;
	private String key = null;
	private String host = null;
	private int port = 0;
	private int handle = 0;
	private int thumbnailSize = 0;
	private int raDeviceId = 0;
	private int flags = 0;
	private byte[] payload = null;
	private String contentId = null;
	private String outputPath = null;
	private String objectId = null;
	private String url = null;
	private String title = null;
	private String saveDir = null;

	public DtcpCommand( Context context ) {
		// connection is inherited from DlnaClient, and execute makes every native call through it.
		connection = DLNAConnect.getInstance();
	}
	
	@Override
	public int execute() {
		switch( getConnectionId()  ) {
			
		case 1:
			/**
			 * The key id holds 5 bytes as hex digits, the key is Base64.
			 */
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Reads the first ten characters as five two-digit hex bytes, so a key id starting
				// "0a1b" gives 10 and 27 first; a shorter string, a non-hex digit or a null key id
				// throws and lands in the catch.
				for ( int i = 0; i < 5; i++ ) {
					String ascii = getKeyId().substring( i * 2, ( ( i * 2 ) + 2 ) );
					baos.write( Integer.parseInt( ascii, 16 ) );
				}
				byte[] cipher = baos.toByteArray();
				// The key is decoded with Android Base64 default flags; malformed Base64 or a null
				// key also throws into the catch.
				byte[] key = Base64.decode( getKey().getBytes(), Base64.DEFAULT );
				
				return connection.dtcp_init( cipher, key );
			} catch ( Exception e ) {
				// Falls back to a one-byte placeholder key id and key
				byte[] defaultCipher = { 0 };
				byte[] defaultKey = { 0 };
				String cipher = new String( defaultCipher );
				String key = new String( defaultKey );
				return connection.dtcp_init( cipher.getBytes(), Base64.decode( key.getBytes(), Base64.DEFAULT ) );
			}
			
		case 10:
			// Makes the same placeholder dtcp_init call as the catch under id 1, without reading
			// keyId or key.
			byte[] defaultCipher = { 0 };
			byte[] defaultKey = { 0 };
			String cipher = new String( defaultCipher );
			String key = new String( defaultKey );
			return connection.dtcp_init( cipher.getBytes(), Base64.decode( key.getBytes(), Base64.DEFAULT ) );
			
		case 3:
			return connection.dtcp_open( getHost(), getPort() );
			
		case 4:
			// Ids 4 and 5 are the only ones that read handle.
			return connection.dtcp_close( getHandle() );
			
		case 2:
			return connection.dtcp_finish();
			
		case 5:
			return connection.dtcp_setRaDevice( getHandle() );
			
		case 6:
			return connection.dtcp_dmp_open( getHost(), getPort() );
			
		case 7:
			return connection.dtcp_dmp_close();
			
		case 8:
			return connection.dtcp_p2p_open( getHost(), getPort() );

		case 9:
			return connection.dtcp_p2p_close();

		case 11:
			// The thumbnail bytes go into payload and 0 is returned whatever the native call
			// produced, so callers must read getPayload afterwards.
			this.setPayload( connection.getThumbnailData( getThumbnailSize(), getHost(), getPort(), getContentId(), getOutputPath() ) );
			return 0;
			
		case 12:
			return connection.cancelGetThumbnailData();
			
		case 13:
			// Arguments are passed in this fixed order, so a caller must set every one of these
			// fields before using id 13.
			return connection.downloadContent( getContentId(), getUrl(), getObjectId(), getRaDeviceId(), getFlags(), getHost(), getPort(), getOutputPath(), getTitle(), getSaveDir() );

		case 14:
			return connection.cancelDownloadContent();
			
		case 15:
			return connection.getDownloadProgress();
		
		default:
			// Any id not listed here makes no native call and returns 0.
			return 0;				
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Getter methods for all private members.
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	public String getUrl() {
		return url;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public int getRaDeviceId() {
		return raDeviceId;
	}

	public int getFlags() {
		return flags;
	}
	
	public String getHost() {
		return host;
	}

	public String getTitle() {
		return title;
	}

	public String getSaveDir() {
		return saveDir;
	}
	
	public int getPort() {
		return port;
	}
	
	public int getThumbnailSize() {
		return thumbnailSize;
	}
	
	public String getKeyId() {
		return keyId;
	}

	public int getHandle() {
		return handle;
	}

	/**
	 * Holds a value only after execute runs id 11, or after setPayload; until then it is null.
	 */
	public byte[] getPayload() {
		return payload;
	}

	public String getContentId() {
		return contentId;
	}

	public String getKey() {
		return key;
	}

	public String getOutputPath() {
		return outputPath;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Setter methods for all private members.
	//
	///////////////////////////////////////////////////////////////////////////////////////////

	public void setUrl( String url ) {
		this.url = url;
	}
	
	public void setObjectId( String objectId ) {
		this.objectId = objectId;
	}

	public void setRaDeviceId( int raDeviceId ) {
		this.raDeviceId = raDeviceId;
	}
	
	public void setFlags( int flags ) {
		this.flags = flags;
	}
	
	public void setHost( String host ) {
		this.host = host;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public void setSaveDir( String saveDir ) {
		this.saveDir = saveDir;
	}
	
	public void setPort( int port ) {
		this.port = port;
	}
	
	public void setThumbnailSize( int thumbnailSize ) {
		this.thumbnailSize = thumbnailSize;
	}
	
	public void setKeyId( String keyId ) {
		this.keyId = keyId;
	}

	public void setHandle( int handle ) {
		this.handle = handle;
	}

	public void setPayload( byte[] payload ) {
		this.payload = payload;
	}

	public void setContentId( String contentId ) {
		this.contentId = contentId;
	}

	public void setKey( String key ) {
		this.key = key;
	}

	public void setOutputPath( String outputPath ) {
		this.outputPath = outputPath;
	}


}
