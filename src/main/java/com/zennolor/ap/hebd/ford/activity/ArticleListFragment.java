/*
 * Shows one genre's articles in a two-column staggered grid, paging them in through RequestManager
 * and filling cover images from a background download queue. onStart requests the page at
 * requestOffset. loaderCallback moves to the main thread, appends the items, updates the counters
 * and queues each item's cover. Reaching the bottom of the grid requests the next page once per
 * offset. Covers are drained one at a time on taskRunner, written to ImageCache's disk cache, and
 * the matching row is refreshed on the main thread. Swipe-to-refresh cancels the current load,
 * clears items and counters, and starts again from offset zero.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.article.ArticleListRequest.ArticleGenre;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.share.ShareDetails;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.dokodemodiga.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class ArticleListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Page size passed to every requestArticles call, whether from onStart, the bottom-of-list
     * scroll or swipe-to-refresh.
     */
    private static int PAGE_SIZE = 50;
    
//********************************************************************************
// Inner Definition
//********************************************************************************
    public class PendingImage {
        /**
         * One queued cover download: the URL to fetch and the key (the article's title) under
         * which the decoded bitmap is stored in and read from the "article" disk cache.
         */
        String imageUrl     = null;
        String articleId    = null;
    }

    /**
     * Implemented by the host activity; onAttach picks it up, and notifySelected hands it the
     * tapped ShareDetails.
     */
    public interface OnArticleSelectedListener
    {
        public void showArticleDetail(Object obj);
    }
    
//********************************************************************************
// Member Variables
//********************************************************************************
    private Context                         context         = null;                     // context object
    /**
     * Set only when the host activity implements Listener; the scroll listener uses it to show or
     * hide the header and footer.
     */
    private Listener                        chromeController= null;
	private AsyncRequestTask                loader          = null;                     // async loader
	private RecyclerView                    articleList     = null;                     // RecyclerView of articles
    private RelativeLayout                  loadingView     = null;                     // display while loading data
    private SwipeRefreshLayout              swipeRefresh    = null;
    private ArrayList<ShareDetails>         articles        = new ArrayList<ShareDetails>();       // list of articles
    private String                          genre           = null;                     // genre item param value (previously set)
    private int                             loadedCount     = 0;                        // number of articles loaded
    private int                             requestOffset   = 0;                        // the start position of the next article to request
    private int                             totalCount      = 0;                        // number of articles on the server
    /**
     * Offset of the most recent request; the scroll listener compares it with requestOffset so
     * repeated scroll events at the bottom do not send the same page twice.
     */
    private int                             lastRequestedOffset = 0;
	private OnArticleSelectedListener       articleSelectedListener = null;

 
	
    /**
     * May be called off the main thread, so all work is posted there, because it touches views and
     * the articles list the adapter reads. resultCode 1 with status "OK" appends the page; 2 only
     * hides the loading view; any other code changes no views. In every case requestOffset is then
     * set to loadedCount.
     */
    RequestManager.TrackCallback loaderCallback = new RequestManager.TrackCallback() {

        @Override
        public void onResult(final int resultCode, final String status, String errorCode, String errorMessage, final int totalCount, final int currentStart, final ArrayList<ShareDetails> items) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (resultCode == 1) 
                    {
                        if( status.equals("OK") )
                        {
                            ArticleListFragment.this.totalCount     = totalCount;
                            // E.g. with requestOffset 50 and currentStart 50, loadedCount becomes
                            // 100, and the final step moves requestOffset to 100 for the next
                            // bottom-of-list request.
                            ArticleListFragment.this.loadedCount    = requestOffset + currentStart;
                     
                            //Make loading view invisible
                            loadingView.setVisibility(View.GONE);
                           
                            // Each received item is queued for a cover download; onActionSelected
                            // skips items without title or cover URL and those already on disk.
                            for( int i = 0; i < items.size(); i++ )
                            {
                                ShareDetails item = items.get(i);
                                onActionSelected(item);
                            }
                            
                            //Add received items to list
                            articles.addAll(items);
                            
                            // notify the item count changed
                            if( articleList.getAdapter() != null )
                            {
                                // Reports currentStart rows inserted at requestOffset, the
                                // position this page was requested from.
                                articleList.getAdapter().notifyItemRangeInserted(requestOffset, currentStart);
                            }
                        }
                    }
                    else if (resultCode == 2) {
                        loadingView.setVisibility(View.GONE);
                    }
                    
                    // save last count in the offset
                    requestOffset = loadedCount;
                }
            });
        }
    };
    
    /**
     * The genre value is stored under "ARTICLE_GENRE", the same key onCreateView reads back and
     * onSaveInstanceState writes.
     */
    static public ArticleListFragment newInstance(ArticleGenre genreId) {
		Bundle args = new Bundle();
		ArticleListFragment fragment = new ArticleListFragment();
		args.putString("ARTICLE_GENRE", genreId.getValue());
		fragment.setArguments(args);
		return fragment;
	}
	
    /**
     * Guards pendingQueue and isDraining, which are shared between the main thread and
     * taskRunner's thread.
     */
    private Object              queueLock   = new Object();
    /**
     * True while a drain loop has been posted to taskRunner; it stops a second loop from being
     * posted for the same queue.
     */
    private boolean             isDraining  = false;
    private BackgroundHandler   taskRunner  = new BackgroundHandler("article_list");
    /**
     * FIFO of covers waiting to download; each entry's articleId appears at most once per check.
     */
    private LinkedList<PendingImage> pendingQueue = new LinkedList<PendingImage>();
    
    /**
     * Queues the item's cover for download and starts a drain loop on taskRunner if none is
     * running. The duplicate scan, the append and the idle check each take queueLock separately.
     */
    private void onActionSelected(ShareDetails item)
    {
        if( item == null )
            return;
        if( item.title == null )
            return;
        if( item.coverUrl == null )
            return;
        
        // already exists in physical disk
        if( ImageCache.getInstance().hasDiskCache(item.title, "article") == true )
            return;
        
        // Reaching here means the cover is not on disk; the title is both the cache key and the
        // duplicate key.
        PendingImage entry = new PendingImage();
        entry.articleId = item.title;
        entry.imageUrl  = item.coverUrl;
        
        // insert into the end of the queue
        boolean bFound = false;
        synchronized (queueLock) {
            for (int i=0; i<pendingQueue.size(); i++) 
            {
                if( entry.articleId.equals(pendingQueue.get(i).articleId) )
                    bFound = true;
            }
        }
        
        if( bFound == false )
        {
            synchronized (queueLock) {
                pendingQueue.add(entry);
            }
        }
        
        boolean bIdle;
        synchronized (queueLock) {
            bIdle = isDraining == false;
        }
        // When a loop is already draining, it will take the new entry because it polls until the
        // queue is empty.
        if( bIdle )
        {
            taskRunner.post(new Runnable() {
                @Override
                public void run() {
                    isDraining = true;
                    drainQueue();
                }
            });
        }
    }
    
    /**
     * Loader callbacks and finished downloads arrive off the main thread; this routes their view
     * updates to the main looper.
     */
    private void postToMain(final Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
    
    /**
     * Forwards only the item to articleSelectedListener, and does nothing when the host does not
     * implement it.
     */
    private void notifySelected(String deviceName, ShareDetails item, View view)
    {
        if( articleSelectedListener != null )
        {
            articleSelectedListener.showArticleDetail(item);
        }
    }
    
    /**
     * Downloads queued covers one after another on taskRunner's thread. isDraining is cleared
     * under the same lock as the empty poll, so an entry added after that point sees isDraining
     * false and posts a new drain task.
     */
    private void drainQueue() 
    {
        while (true) 
        {
            PendingImage entry = null;
            
            synchronized(queueLock) {
                entry = pendingQueue.pollFirst();
                if (entry == null)
                    isDraining = false;
            }
            
            if (entry == null) {
                break;
            }

            // download one image at a time
            downloadImage(entry);
        }
    }
    
    
    /**
     * Fetches and decodes one cover, saves it under the entry's title and refreshes its row.
     * Failures are printed and the entry is dropped; since nothing was cached, the next bind of
     * that row queues it again.
     */
    private void downloadImage(PendingImage item)
    {
        InputStream is = null;
        
        try 
        {
            URL url = new URL(item.imageUrl);
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();
            Bitmap source = BitmapFactory.decodeStream(is);
            // A stream that does not decode caches nothing and triggers no refresh.
            if( source != null )
            {
                ImageCache.getInstance().saveToDiskCache(
                        item.articleId, "article", source);
                
                // refresh the row showing this article
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // find the position of current item index
                        ArticleAdapter adapter = (ArticleAdapter)articleList.getAdapter();
                        // The position is looked up when the runnable runs, because refresh or
                        // paging may have changed the list since the download started; -1 means
                        // the article is gone and no row is refreshed.
                        final int position = adapter.findPositionById(item.articleId);
                        
                        // trigger view update
                        if( position >= 0 )
                            articleList.getAdapter().notifyItemChanged(position);
                    }
                });
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            // Closing happens in finally so failed decodes also release the stream; close errors
            // are ignored.
            try {
                if( is != null )
                    is.close();
            } catch (Exception e) {
                
            }
        }
    }

    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onActivityCreated runs after onCreateView, so a saved genre replaces the one read from
		// the arguments.
		if( savedInstanceState != null )
		{
		    genre = savedInstanceState.getString("ARTICLE_GENRE");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        // Both host interfaces are optional; chromeController stays null if the activity lacks
        // Listener.
        if( activity instanceof Listener)
        {
            chromeController = (Listener)activity;
        }
		if( activity instanceof OnArticleSelectedListener )
		{
		    articleSelectedListener = (OnArticleSelectedListener)activity;
		}
		context = activity;
	}
	
	@Override
	public void onClick(View view) {
	    int viewId = view.getId();
	    
	    switch (viewId) {
        // Hides the footer and passes a new ArticleDetailFragment to onItemUpdated.
        case R.id.dummy_view1:
            hideFooter();
            onItemUpdated(new ArticleDetailFragment());
            break;
        default:
            break;
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article, container, false);

        // Without arguments the fragment falls back to the drama genre.
        Bundle extra = getArguments();
        if (extra != null) {
            genre = extra.getString("ARTICLE_GENRE");
        } else {
            genre = ArticleGenre.DRAMA.getValue();
        }
        
        articleList = (RecyclerView)view.findViewById(R.id.articleList);
        
        // Two columns, scrolling vertically.
        StaggeredGridLayoutManager layoutManager 
            = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        articleList.setLayoutManager(layoutManager);
        
        final ArticleAdapter adapter = new ArticleAdapter(context);
        articleList.setAdapter(adapter);

        articleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // True only while the list is settling after a fling.
            private boolean is_scrolling = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Header and footer toggling below runs only while the list is settling.
                is_scrolling = newState == RecyclerView.SCROLL_STATE_SETTLING;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // canScrollVertically(1) false means the bottom is reached. E.g. total 120,
                // requestOffset 50, lastRequestedOffset 0: the page at 50 is requested and
                // lastRequestedOffset becomes 50, so later scroll events wait until the callback
                // moves requestOffset on.
                if( recyclerView.canScrollVertically(1) == false )
                {
                    if( loadedCount < totalCount ) // more items remain on the server
                    {
                        // same request was not issued before 
                        if( lastRequestedOffset != requestOffset )
                        {
                            // Any genre value other than the drama value maps to ANIME.
                            ArticleGenre gid = genre.equals(ArticleGenre.DRAMA.getValue()) 
                                    ? ArticleGenre.DRAMA : ArticleGenre.ANIME;
                                
                            loader = RequestManager.getInstance().requestArticles(PAGE_SIZE, requestOffset, gid, loaderCallback);
                            lastRequestedOffset = requestOffset;
                        }
                    }
                }
                
                if( !is_scrolling ) return;
                
                if( dy < 0 ) {
                    // Scrolling up shows header and footer; scrolling down sets the header not
                    // visible and passes false to setElementHidden for the footer.
                    chromeController.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                    chromeController.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                } else if ( dy > 0 ) {
                    chromeController.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                    chromeController.setElementHidden(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                }
            }
        });

        // loading progress (shown while loading data)
        loadingView = (RelativeLayout)view.findViewById(R.id.articleLoading);
        
        // swipe refresh
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // The pull distance needed to trigger a refresh, in pixels.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        // The swipe spinner is turned off at once; the loadingView is shown instead while the list
        // is empty. The in-flight load is cancelled before the list is cleared, and counters go to
        // zero so the first page is requested at offset 0.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if( swipeRefresh.isRefreshing() )
                {
                    swipeRefresh.setRefreshing(false);
                }
                
                // start crawl on the selected device
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                if( device != null )
                {
                    // A crawl is started on the selected device's DLNA id; with no device
                    // selected, only the list reload happens.
                    String target = device.dlnaDevice.getId();
                    CrawlManager.getInstance().start(target);
                }
                
                // abort current request
                if( ArticleListFragment.this.loader != null )
                    ArticleListFragment.this.loader.requestCancel();
                
                // immediately clear current items
                articles.clear();
                adapter.notifyDataSetChanged();

                // if there is no items here..
                if( articles.size() == 0 )
                {
                   // Clearing always empties the list, so the loading view shows until the first
                   // page arrives.
                   loadingView.setVisibility(View.VISIBLE);
                }                
                
                // reset offset & count
                loadedCount = 0;
                requestOffset = 0;
                totalCount = 0;
                lastRequestedOffset = 0;
                
                // fetch the first page of the items
                ArticleGenre gid = genre.equals(ArticleGenre.DRAMA.getValue()) 
                        ? ArticleGenre.DRAMA : ArticleGenre.ANIME;
                
                // Recording lastRequestedOffset stops the scroll listener from sending offset 0
                // again before the callback arrives.
                loader = RequestManager.getInstance().requestArticles(PAGE_SIZE, requestOffset, gid, loaderCallback);  
                lastRequestedOffset = requestOffset;
            }
        });
        swipeRefresh.setEnabled(true);
        
        return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Kept so onActivityCreated can restore the genre after recreation.
        outState.putString("ARTICLE_GENRE", genre);
	}
	
	/**
	 * Requests at the current requestOffset on every start, so a fragment keeping its items asks
	 * for the page after those already loaded.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// if there is no items here..
        if( articles.size() == 0 )
        {
            // Shown only for an empty list; the callback hides it again.
            loadingView.setVisibility(View.VISIBLE);
        }
		
		// fetch items with current offset
        ArticleGenre gid = genre.equals(ArticleGenre.DRAMA.getValue()) 
        		? ArticleGenre.DRAMA : ArticleGenre.ANIME;
        loader = RequestManager.getInstance().requestArticles(PAGE_SIZE, requestOffset, gid, loaderCallback);
        lastRequestedOffset = requestOffset;
	}
	
    /**
     * Cancels any load and forgets it; flushPending is called on the cover download runner.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // stop request immediately (may be already finished)
        if( loader != null )
        {
            loader.requestCancel();
            loader = null;
        }
        
        taskRunner.flushPending();
    }
    

//*************************************************************************
// Adapter and viewholder for displaying items
//
//*************************************************************************
	private class ArticleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row views looked up once per holder and reused on rebind.
         */
        View        rootView        = null;
        ImageView   thumbnail       = null;
        TextView    titleView       = null;
        TextView    dateView        = null;
        TextView    categoryView    = null;
        
        public ArticleViewHolder(View rootView) 
        {
            super(rootView);
            this.rootView = rootView;
            
            this.thumbnail      = (ImageView)rootView.findViewById(R.id.articleImage);
            this.titleView      = (TextView)rootView.findViewById(R.id.articleTitle);
            this.dateView       = (TextView)rootView.findViewById(R.id.articleDate);
            this.categoryView   = (TextView)rootView.findViewById(R.id.articleCategory);
        }
        
    };
    
    /**
     * Reads the fragment's articles list directly, so changes to it must be followed by a notify
     * call on the main thread.
     */
    private class ArticleAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context = null;

        public ArticleAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getItemCount() {
            return articles.size();
        }
        

        // compare article id to get the position by id
        public int findPositionById(String id) {
            // The article title serves as the id; the first matching position is returned, or -1
            // when none matches.
            int position = -1;
            for (int i = 0; i < articles.size(); i++) 
            {
                if (id.equals((articles.get(i).title))) 
                {
                    position = i;
                    break;
                }
            }
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.article_cell, viewGroup, false);
            return new ArticleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // The title view shows item.artist and the category view item.album.
            final ShareDetails item = articles.get(i);
            
            ArticleViewHolder holder = (ArticleViewHolder)viewHolder;
            holder.titleView.setText(item.artist);

            // format the date for display; fall back to the raw text
            try {
                // The date is parsed with the default DateFormat and reformatted with the Tokyo
                // format from article_date_format; any parse or format failure shows the raw date
                // text.
                Date now = DateFormat.getInstance().parse(item.date);
                SimpleDateFormat sdf = AppUtils.createTokyoDateFormat(getString(R.string.article_date_format));
                holder.dateView.setText(sdf.format(now));
            } catch (Exception e) {
                holder.dateView.setText(item.date);
            }

            holder.categoryView.setText(item.album);

            Bitmap bitmap = ImageCache.getInstance().getFromDiskCache(item.title, "article");
            if( bitmap == null )
            {
                // Clearing first keeps a recycled holder from showing the previous row's cover
                // while this one downloads.
                holder.thumbnail.setImageBitmap(null);
                // queue the image for downloading
                onActionSelected(item);
            }
            else
            {
                holder.thumbnail.setImageBitmap(bitmap);
            }
            
            // notify the selected article
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify only while a connected device is selected
                    final DeviceSettings device = DeviceHistory.getSelectedDevice();
                    // Taps are forwarded only while a selected device exists and is connected;
                    // otherwise they are ignored.
                    if( device != null && device.isConnected() == true )
                    {
                        ArticleListFragment.this.notifySelected(device.getDeviceName(), item, v);
                    }
                }
            });
        }
    }
}
