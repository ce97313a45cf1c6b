/*
 * Drives the native DTCP library with one DtcpCommand per operation and keeps a session flag and a
 * transfer count so finish waits for open sessions and running transfers. Opens and transfers mark
 * themselves under the instance monitor before their native call. Closes, failed opens and
 * finished transfers clear that mark afterwards and run any deferred finish. Native opens, closes
 * and transfers run outside the monitor, so they can overlap; init and finish run inside it.
 */
package com.zennolor.ap.hebd.ford.dlna.dtcp;

import com.zennolor.app.hebd.ford.ForDigaApplication;

/**
 * busy marks an open session and transfers counts transfers in progress. A finish() call while
 * either is set is deferred: stopRequested is set, and finish runs once a close, failed open or
 * completed transfer leaves neither set.
 */
public class DtcpManager {
	
	public static DtcpManager instance = new DtcpManager();
	
	private boolean busy = false;
	private boolean stopRequested = false;
	private int transfers = 0;
	
	
	public static DtcpManager getInstance() {
		return instance;
	}
	
	public synchronized int initDefault() 	{
		// Both init methods clear busy and stopRequested but leave transfers unchanged.
		busy = false;
		stopRequested = false;
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 10 );
		int result = command.execute();
		return result;
	}
	
	public synchronized int initDtcp() 	{
		// The key id and key come from the application's getCountry and getStartupUrl values;
		// command id 1 parses them as hex and Base64.
		String keyId = ForDigaApplication.getInstance().getCountry();
		String key = ForDigaApplication.getInstance().getStartupUrl();
		busy = false;
		stopRequested = false;
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setKeyId( keyId );
		command.setKey( key );
		command.setConnectionId( 1 );
		int result = command.execute();
		return result;
	}

	public synchronized int finish() 	{

		// When deferred, this returns 0 without a native call, and the later finish's result is
		// discarded by whichever close or transfer triggers it.
		if ( busy || transfers > 0 ) {
			stopRequested = true;
			return 0;
		}
		
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 2 );
		int result = command.execute();
		return result;
	}

	public int closeDtcp( int handle ) {
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setHandle( handle );
		command.setConnectionId( 4 );
		int result = command.execute();
		synchronized( this ) {
			busy = false;
			// stopRequested is cleared only by the init methods, so after a deferred finish, every
			// later close or completed transfer, with no open session, calls finish again.
			if ( stopRequested ) {
				this.finish();
			}
		}
		return result;
	}
	
	public int openDtcp( String host, String port ) {
		synchronized( this ) {
			// Set before the native open, so a finish that arrives during the open is deferred.
			busy = true;
		}
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setHost( host );
		// The port string is parsed as a decimal int, so "8080" becomes 8080; a non-numeric port
		// throws NumberFormatException.
		command.setPort( Integer.valueOf( port ) );
		command.setConnectionId( 3 );
		int result = command.execute();
		// Only a negative result counts as failure; a successful open leaves busy set until a
		// close.
		if ( result < 0 ) {
			synchronized( this ) {
				busy = false;
				if ( stopRequested ) {
					this.finish();
				}
			}
		}
		return result;
	}

	public int openDmp( String host, String port ) {
		synchronized( this ) {
			// Same pattern as openDtcp with id 6; busy is one flag shared by all three open kinds,
			// not a count.
			busy = true;
		}
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setHost( host );
		command.setPort( Integer.valueOf( port ) );
		command.setConnectionId( 6 );
		int result = command.execute();
		if ( result < 0 ) {
			synchronized( this ) {
				busy = false;
				if ( stopRequested ) {
					this.finish();
				}
			}
		}
		return result;
	}

	public int openP2p( String host, String port ) {
		synchronized( this ) {
			busy = true;
		}
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setHost( host );
		command.setPort( Integer.valueOf( port ) );
		command.setConnectionId( 8 );
		int result = command.execute();
		if ( result < 0 ) {
			synchronized( this ) {
				busy = false;
				if ( stopRequested ) {
					this.finish();
				}
			}
		}
		return result;
	}
	
	public int closeDmp() {
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 7 );
		// busy is cleared whatever the native close returns.
		int result = command.execute();
		synchronized( this ) {
			busy = false;
			if ( stopRequested ) {
				this.finish();
			}
		}
		return result;
	}
	
	public int closeP2p() {
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 9 );
		int result = command.execute();
		synchronized( this ) {
			busy = false;
			if ( stopRequested ) {
				this.finish();
			}
		}
		return result;
	}

	/**
	 * transfers covers only the thumbnail fetch. The native payload is returned as received.
	 */
	public byte[] getThumbnail( int thumbnailSize, String host, String port, String contentId, String outputPath ) {
		synchronized( this ) {
			// Counted before the native call, so a finish during the fetch is deferred.
			transfers++;
		}
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 11 );
		command.setThumbnailSize( thumbnailSize );
		command.setHost( host );
		command.setPort( Integer.valueOf( port ) );
		command.setContentId( contentId );
		command.setOutputPath( outputPath );
		// For this id execute always returns 0, so only the payload carries the outcome.
		command.execute();
		byte[] bytes = command.getPayload();
		synchronized( this ) {
			transfers--;
			if ( stopRequested ) {
				this.finish();
			}
		}
		return bytes;
	}
	
	public int cancelThumbnail() {
		// Touches neither busy nor transfers and is not synchronized, so it can run while a fetch
		// is in progress.
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 12 );
		int result = command.execute();
		return result;
	}
	
	public int setRaDevice( int handle ) {
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setHandle( handle );
		command.setConnectionId( 5 );
		int result = command.execute();
		return result;
	}

	/**
	 * rootPath becomes the command's save directory. transfers covers the whole native download call,
	 * and cancelDownload and getDownloadProgress can run alongside it.
	 */
	public int downloadContent( String contentId, String url, String objectId, int raDeviceId, int flags, String host, String port, String outputPath, String title, String rootPath  ) {
		synchronized( this ) {
			transfers++;
		}
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 13 );
		command.setContentId( contentId );
		command.setUrl( url );
		command.setObjectId( objectId );
		command.setRaDeviceId( raDeviceId );
		command.setFlags( flags );
		command.setHost( host );
		command.setPort( Integer.valueOf( port ) );
		command.setOutputPath( outputPath );
		command.setTitle( title );
		command.setSaveDir( rootPath );
		// transfers is decremented whatever result the download returns.
		int result = command.execute();
		synchronized( this ) {
			transfers--;
			if ( stopRequested ) {
				this.finish();
			}
		}
		return result;
	}

	public int cancelDownload() {
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 14 );
		int result = command.execute();
		return result;
	}
	
	public int getDownloadProgress() {
		DtcpCommand command = new DtcpCommand( ForDigaApplication.getInstance() );
		command.setConnectionId( 15 );
		int result = command.execute();
		return result;
	}

}
