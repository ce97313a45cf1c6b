/*
 * Gives the screens one facade over the shared BrowseTaskManager for DLNA content browsing. Queued
 * requests go through submit with a numeric type (1, 2 or 3), which callers later pass to
 * cancelBrowse, and their outcome arrives through a BrowseListener. The synchronous helpers
 * instead call the manager's browseDirect on the caller's thread and fill a fresh
 * DmpContentsResponse. They return null, or report onError, when the native browse result is
 * negative. Throughout, the value named filter ends up in the sort-criteria position, while the
 * browse filter itself is always "*".
 */
package com.zennolor.ap.hebd.ford.dlna.browse;

import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;

public class BrowseClient {

	/**
	 * Sort criteria strings: the leading sign picks descending (-) or ascending (+) order on the
	 * named property.
	 */
	public static String sortRecordedDesc = "-upnp:recordedStartDateTime";
	public static String sortRecordedAsc = "+upnp:recordedStartDateTime";
	
	public static String sortDateDesc = "-dc:date";
	public static String sortDateAsc = "+dc:date";
	
	/**
	 * Runs on the caller's thread, bypassing the queue; true only when the native browse returns a
	 * non-negative value.
	 */
	private boolean browseDirect( boolean async, String objectId, String browseFlag, String filter, int start, int count, String sortMode, DmpContentsResponse result ) {
		return BrowseTaskManager.getInstance().browseDirect( async, objectId, browseFlag, filter, start, count, sortMode, result );
	}
	
	/**
	 * Count all children of a folder
	 */
	public int countChildren( boolean async, String objectId, int start, int count ) {
		// Browses the given page only to read TotalMatches, the count of all children regardless
		// of start and count; a failed browse yields 0, so an unreachable folder looks empty.
		DmpContentsResponse result = browseChildrenSync( async, objectId, start, count );
		if ( result == null ) return 0;
		return result.getTotalMatches();
	}
	
	/**
	 * type must equal the type used when the request was queued; a null objectId drops every
	 * queued request of that type.
	 */
	public void cancelTasks( int type, String objectId ) {
		BrowseTaskManager.getInstance().cancelTasks( type, objectId );
	}
	
	public void browseDirectFirst( boolean async, String objectId, int start, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		// Always asks for a single item at start under type 1, so it is deduplicated against
		// browseChildrenFiltered requests for the same object and start.
		BrowseTaskManager.getInstance().submit( async, 1, objectId, start, 1, filter, listener );
	}
	
	public boolean browseMetadata( boolean async, String objectId, final DmpContentsResponse result, Runnable callback ) {
		
		// The callback runs on the caller's thread, after the metadata browse and only when it
		// succeeded.
		if ( BrowseTaskManager.getInstance().browseMetadata( async, objectId, result ) ) {
			
			if ( callback != null ) callback.run();
			return true;
		}
		
		return false;
	}
	
	public DmpContentsResponse browseChildren( boolean async, String objectId, int index ) {
		return BrowseTaskManager.getInstance().browseChildren( async, objectId, index, 1, "" );
	}
	
	public void browseChildrenFiltered( boolean async, String objectId, int index, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		// Type 1: while an earlier type-1 request for the same object and index is queued, this
		// one is dropped even if count or filter differ.
		BrowseTaskManager.getInstance().submit( async, 1, objectId, index, count, filter, listener );
	}
	
	public void browseChildrenFilteredAlt( boolean async, String objectId, int index, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		// Both this and submitFilteredBrowse queue type 3, so they share deduplication and
		// cancelBrowse.
		BrowseTaskManager.getInstance().submit( async, 3, objectId, index, count, filter, listener );
	}
	
	public void submitFilteredBrowse( boolean async, String objectId, int index, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		BrowseTaskManager.getInstance().submit( async, 3, objectId, index, count, filter, listener );
	}
	
	public void browseChildrenOrdered( boolean async, String objectId, int index, int count, final BrowseTaskManager.BrowseListener listener ) {
		BrowseTaskManager.getInstance().submit( async, 2, objectId, index, count, "", listener );
	}
	
	public void browseChildrenAsync( boolean async, String objectId, int index, int count, final BrowseTaskManager.BrowseListener listener ) {
		BrowseTaskManager.getInstance().submit( async, 3, objectId, index, count, "", listener );
	}
	
	public DmpContentsResponse browseChildrenSync( boolean async, String objectId, int index, int count ) {
		DmpContentsResponse result = new DmpContentsResponse();
		
		boolean success = browseDirect( async, objectId, "BrowseDirectChildren", "*", index, count, "", result );
		if ( !success ) return null;
		
		return result;
	}
	
	public void browseChildrenWithListener( boolean async, String objectId, int index, int count, final BrowseTaskManager.BrowseListener listener ) {
		final DmpContentsResponse result = new DmpContentsResponse();
		// Runs synchronously and reports as type 3 but never enters the queue, so cancelBrowse
		// cannot stop it and the listener has already run when this returns.
		boolean success = browseDirect( async, objectId, "BrowseDirectChildren", "*", index, count, "", result );
		
		if ( !success ) {
			listener.onError( 3, objectId, null );
			return;
		}
		
		listener.onResult( 3, objectId, index, result );
	}

	// The same requests under the names that the screens use; the type groups them for cancelBrowse.
	public void browse( boolean async, String objectId, int index, int count, final BrowseTaskManager.BrowseListener listener ) {
		browseChildrenOrdered( async, objectId, index, count, listener );
	}

	public void browseContents( boolean async, String objectId, int index, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		browseChildrenFiltered( async, objectId, index, count, filter, listener );
	}

	public void browseChildrenPage( boolean async, String objectId, int index, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		browseChildrenFiltered( async, objectId, index, count, filter, listener );
	}

	public void browseRecords( boolean async, String objectId, int index, int count, String filter, final BrowseTaskManager.BrowseListener listener ) {
		submitFilteredBrowse( async, objectId, index, count, filter, listener );
	}

	public void cancelBrowse( int type, String objectId ) {
		cancelTasks( type, objectId );
	}

	public void browseChildren( boolean async, String objectId, int index, int count, final BrowseTaskManager.BrowseListener listener ) {
		// Runs synchronously through browseChildrenWithListener, not through the queue.
		browseChildrenWithListener( async, objectId, index, count, listener );
	}

	public void browseChildrenSync( boolean async, String objectId, int index, int count, final BrowseTaskManager.BrowseListener listener ) {
		browseChildrenWithListener( async, objectId, index, count, listener );
	}
}
