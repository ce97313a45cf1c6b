/*
 * Runs DLNA browse requests one at a time on a background handler and delivers each outcome to the
 * request's listener. submit builds a BrowseRequest, drops it if a matching one is queued, appends
 * it and starts the worker. The worker takes the head, builds its cancellable task, runs it
 * outside the queue lock, then removes it. cancelTasks removes and cancels queued requests under
 * lock, the same monitor a task holds while calling its listener. ensureMetadata builds on this to
 * fill download entries one at a time, blocking on each result.
 */
package com.zennolor.ap.hebd.ford.dlna.browse;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CancellableTask;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BrowseTaskManager {

	private static ForDigaApplication app;
	private static BrowseTaskManager INSTANCE = new BrowseTaskManager();
	/**
	 * Pairs listener delivery with cancelTasks; when both monitors are held, lock is taken before
	 * requests.
	 */
	private Object lock = new Object();
	private LinkedList<BrowseRequest> requests;
	/**
	 * True while a drain loop is posted or running, so startWorker posts at most one.
	 */
	private boolean running;
	private BackgroundHandler browseQueue;
	private BackgroundHandler eventQueue;
	/**
	 * Set by cancel from another thread and read by ensureMetadata between entries.
	 */
	private volatile boolean cancelled;
	
	public static BrowseTaskManager getInstance() {
		return INSTANCE;
	}
	
	private BrowseTaskManager() {
		requests = new LinkedList<BrowseRequest>();
		running = false; 
		browseQueue = new BackgroundHandler("BrowseTask");
		eventQueue = new BackgroundHandler("BrowseEventTask");
		
		app = ForDigaApplication.getInstance();
		
		cancelled = false;
	}
	
	private synchronized void startWorker() {
		
		// An active drain loop will reach the request that was just added, so no second loop is
		// posted.
		if ( running ) return;
		
		running = true;
		
		browseQueue.post( new Runnable() {
			
			public void run() {
				processRequests();
			}
		});
	}
	
	private void processRequests() {
		
		while ( true ) {
			
			Runnable task = null;
			BrowseRequest request;
			
			synchronized ( requests ) {
				
				if ( requests.isEmpty() ) {
					
					running = false;
					return;
				}
				
				// The head stays in the list while it runs, so submit still rejects duplicates of
				// it and cancelTasks can still cancel it.
				request = requests.get( 0 );
				task = request.prepareTask();
			}
			
			// Runs outside the requests lock so submit and cancelTasks are not held up by the
			// network call.
			task.run();
			
			synchronized ( requests ) {
				// If cancelTasks already removed this request, dequeue finds nothing and returns
				// false.
				dequeue( request );
			}
		}
	}
	
	/**
	 * Fills in the missing content of each entry by browsing its item.
	 * Returns 0 on success, 1 if cancelled and 2 on failure.
	 */
	public int ensureMetadata( boolean async, final ArrayList<DownloadEntry> downloadEntries ) {
		
		if ( downloadEntries.size() == 0 ) {
			return 2;
		}
		
		// Clears any earlier cancel, so cancel only counts while this loop runs; it is checked
		// before each entry, not during a browse.
		cancelled = false;

		for( int i = 0; i < downloadEntries.size(); i++ ) {
			
			if ( cancelled ) return 1;
			
			final DownloadEntry entry = downloadEntries.get( i );
			if ( entry.getContent() != null ) continue;
			
			final CountDownLatch latch = new CountDownLatch( 1 );
			
			BrowseListener listener = new BrowseListener() {
				
				public void onResult( int type, String objectId, int index, final DmpContentsResponse result ) {
					List<TvContentItem> contentList = ContentXmlParser.parseContentList( result.getResult() );
					if ( contentList != null ) {
						entry.setContent(contentList.get(0));
					}
					latch.countDown();
				}

				public void onFailure( int type, String objectId ) {
					latch.countDown();
				}

				public void onError( int type, String objectId, String error ) {
					latch.countDown();
				}
			};
			
			BrowseClient client = new BrowseClient();
			int order = entry.getOrder();
			// The entry's order becomes the start index of a one-item, type-1 browse of its path;
			// every listener outcome releases the latch, but only onResult sets the content.
			client.browseDirectFirst(async, entry.getPath(), order, 1, "", listener);

			try {
				// An interrupt restores the thread's interrupt status and reports failure.
				latch.await();
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
				return 2;
			}
			
			// A failed or empty browse stops the loop with 2; with three entries where the second
			// fails, the third is never browsed.
			if ( entry.getContent() == null ) return 2;
		}
		
		return 0;
	}
	
	public DmpContentsResponse browseChildren( boolean async, String objectId, int index, int count, String filter ) {
		
		DmpContentsResponse result = new DmpContentsResponse();
		
		// The filter argument is passed in the sort-criteria position while the browse filter is
		// fixed at "*".
		boolean success = browseDirect( async, objectId, "BrowseDirectChildren", "*", index, count, filter, result );
		
		if ( !success ) return null;
		
		return result;
	}
	
	public void cancelTasks( int type, String objectId ) {
		
		synchronized ( lock ) {
			
			synchronized ( requests ) {
				
				Iterator<BrowseRequest> it = requests.iterator();
				
				for ( ;  it.hasNext(); ) {
					
					BrowseRequest request = it.next();
					
					if ( request.getType() != type ) continue;
					if ( ( objectId != null ) && ( !request.getObjectId().equals( objectId ) ) ) continue;
					
					// Only a request the worker has already taken has a task; the others are
					// simply removed.
					final CancellableTask task = (CancellableTask) request.getTask();
					if ( task != null ) task.cancel();
					
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Not synchronized itself; callers must hold the requests monitor, as submit does.
	 */
	public void enqueue( BrowseRequest item ) {
		requests.add( item );
	}
	
	public void submit( boolean async, int type, String objectId, int start, int count, String filter, final BrowseListener listener ) {
		
		final BrowseRequest request = new BrowseRequest();
		request.setAsync( async );
		request.setType( type );
		request.setObjectId( objectId );
		request.setStartIndex( start );
		request.setCount( count );
		request.setFilter( filter );
		request.setListener( listener );
		
		synchronized ( requests )
		{
			for ( int i = 0; i < requests.size(); i++ ) {
				
				BrowseRequest entry = requests.get( i );
				// The match ignores count, filter and listener, so the new request's listener is
				// never called; a queued type 3 request for object "0" at start 20 with count 10
				// makes a later one with count 50 be dropped.
				if ( !request.matches( entry ) ) continue;
				
				// Duplicate request
				return;
			}
			
			enqueue( request );
		}
		
		startWorker();
	}
	
	public boolean browseChildrenSync( boolean async, String objectId, int index, int count, String filter, DmpContentsResponse result ) {
		return browseDirect( async, objectId, "BrowseDirectChildren", "*", index, count, filter, result );
	}
	
	public boolean browseMetadata( boolean async, String objectId, final DmpContentsResponse result ) {
		String filter = "";
		int index = 0;
		int count = 1;
		// Asks for one item at index 0 with the BrowseMetadata flag; any non-negative native
		// result counts as success.
		return DlnaManager.getInstance().browseDmpContents( async, objectId, "BrowseMetadata", "*", index, count, filter, result ) >= 0; 
	}
	
	public boolean browseDirect( boolean async, String objectId, String flag, String filter, int index, int count, String sortCriteria, DmpContentsResponse result ) {
		return DlnaManager.getInstance().browseDmpContents( async, objectId, flag, filter, index, count, sortCriteria, result ) >= 0; 
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public boolean dequeue( BrowseRequest item ) {
		// Removes by identity, since BrowseRequest does not override equals.
		if ( requests.contains( item ) ) return requests.remove( item );
		return false;
	}
	
	public Runnable createTask( final BrowseRequest request ) {
		
		return new CancellableTask() {
			
			public void run() {
				
				if ( isCancelled() ) return;
				
				DmpContentsResponse result = new DmpContentsResponse();
				boolean success = browseChildrenSync(request.isAsync(), request.getObjectId(), request.getStartIndex(), request.getCount(), request.getFilter(), result);
				
				// Taken under the same lock that cancelTasks holds while cancelling, so the
				// cancelled check and the listener call are not interleaved with a cancelTasks
				// call.
				synchronized ( lock ) {
					
					if ( isCancelled() ) return;
					
					String error = "";
					if ( !success ) {
						
						String err = result.getErrorMsg();
						try {
							// The native error text is URL-decoded as EUC-JP; if decoding fails,
							// the listener gets an empty string.
							if ( err != null ) error = URLDecoder.decode( err, "EUC-JP" );
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						BrowseListener listener = request.getListener();
						if ( listener == null ) return;
						listener.onError( request.getType(), request.getObjectId(), error );
						return;
					}
					
					int count = result.getNumberReturned();
					// A successful browse that returned zero items is reported through onFailure,
					// not onResult.
					if ( count == 0 ) {
						BrowseListener listener = request.getListener();
						if ( listener == null ) return;
						listener.onFailure( request.getType(), request.getObjectId() );
						return;
					}
					
					BrowseListener listener = request.getListener();
					if ( listener == null ) return;
					listener.onResult( request.getType(), request.getObjectId(), request.getStartIndex(), result );
				}
			}
		};
	}
	
	public static interface BrowseListener {
		
		public void onResult( int type, String objectId, int index, DmpContentsResponse result );
		
		public void onFailure( int type, String objectId );
		
		public void onError( int type, String objectId, String message );
	}
	
	/**
	 * Inner class, because each request builds its task through its manager's createTask; task
	 * stays null until the worker calls prepareTask.
	 */
	public class BrowseRequest {

		int type;
		String objectId;
		int startIndex;
		int count;
		String filter = "";
		BrowseListener listener = null;
		boolean async;
		Runnable task = null;
		
		public Runnable prepareTask() {
			task = createTask( this );
			return task;
		}
		
		public void setType( int type ) {
			this.type = type;
		}
		
		public void setListener( BrowseListener listener ) {
			this.listener = listener;
		}
		
		public void setObjectId( String value ) {
			objectId = value;
		}
		
		public void setAsync( boolean value ) {
			async = value;
		}
		
		public boolean matches( BrowseRequest item ) {
			return (type == item.getType()) && objectId.equals( item.getObjectId() ) && (startIndex ==  item.getStartIndex());
		}
		
		public Runnable getTask() {
			return task;
		}
		
		public void setStartIndex( int value ) {
			startIndex = value;
		}
		
		public void setFilter( String value ) {
			filter = value;
		}

		public void setCount( int value ) {
			count = value;
		}

		public boolean isAsync() {
			return async;
		}

		public int getType() {
			return type;
		}

		public String getObjectId() {
			return objectId;
		}

		public int getStartIndex() {
			return startIndex;
		}
		
		public int getCount() {
			return count;
		}

		public String getFilter() {
			return filter;
		}

		public BrowseListener getListener() {
			return listener;
		}
	}
}
