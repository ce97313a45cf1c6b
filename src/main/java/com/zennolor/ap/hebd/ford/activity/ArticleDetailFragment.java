/*
 * Shows one article as a scrolling list of a header with image, an HTML body, keyword rows and
 * link rows, and lets the user act on the keywords, open the links, and reach related recorded or
 * upcoming programs on the selected device. The article starts as a partial copy read back from
 * the fragment arguments. onCreateView then requests the full article and both related-program
 * lists. articleCallback swaps in the full article and rebinds the body, whose WebView grows the
 * row count once its page has finished. The adapter, the callbacks and getRelatedList all read the
 * shared article, futureList and recordList fields. onAttach must run before onCreateView, which
 * builds the crawl overlay that the listener registered in onStart and removed in onStop updates,
 * and onStop cancels every request still pending.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.article.ArticleListRequest;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RelatedProgramRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.model.ProgramItem;
import com.zennolor.ap.hebd.ford.model.share.ShareDetails;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.FloatingButton;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ArticleDetailFragment extends BaseFragment
        implements
        View.OnClickListener,
        MessageDialogFragment.ButtonClickListener {

    /**
     * Host activity stored by onAttach; onCreateView uses it as the Context for the adapter and
     * the layout manager, so it stays null until the fragment is attached.
     */
    Activity activity = null;

    /**
     * obj must be a ShareDetails. The bundle keys do not follow the field names: ARTICLE_ID holds
     * title, ARTICLE_TITLE holds artist, ARTICLE_DATE holds date, ARTICLE_CATEGORY holds album
     * and ARTICLE_IMAGE holds composer. onCreateView reads them back with the same mapping.
     */
    public static ArticleDetailFragment newInstance(String tag, Object obj) {
        Bundle param = new Bundle();
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        // Throws ClassCastException for any other type. Fields not put into the bundle here, such
        // as comment, coverUrl, tags, parameters and channelName, are absent from the article
        // onCreateView rebuilds until the server result replaces it.
        ShareDetails article = (ShareDetails) obj;

        param.putString("ARTICLE_ID", article.title);
        param.putString("ARTICLE_GENRE", article.genre);
        param.putString("ARTICLE_TITLE", article.artist);
        param.putString("ARTICLE_DATE", article.date);
        param.putString("ARTICLE_CATEGORY", article.album);
        param.putString("ARTICLE_IMAGE", article.composer);
        fragment.setArguments(param);
        return fragment;
    }

    /**
     * Rows are worked out from the fragment's article at bind time, not copied into the adapter,
     * so a new article takes effect on the next bind. With 2 tags and 3 parameters the positions
     * are: 0 header, 1 body, 2 keyword spacer, 3 and 4 keywords, 5 link title, 6 to 8 links, 9
     * closing spacer.
     */
    public class ArticleDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Header, Body, KeywordSpacer, Keywords..., LinkTitle, Links..., Spacer
        private final int columnCount = 3;
        /**
         * Starts at 2, so only the header and body exist until the body page finishes loading; the
         * check in onPageFinished only expands it while it is still 2, so it grows at most once
         * per adapter.
         */
        private int itemCount = 2;
        Context context;

        /**
         * The context is only used to get a LayoutInflater; onCreateView passes the attached
         * activity.
         */
        public ArticleDetailAdapter(Context c) {
            super();
            context = c;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        // mapping arrangement index to viewtype
        public int getItemViewType(int position) {

            // Both bounds read article.tags and article.parameters on every call, so both lists
            // must be non-null whenever a row is bound. tagNumLast is the link-title position and
            // linkNumLast the closing spacer; for 2 tags and 3 parameters they are 5 and 9.
            int tagNumLast = 3 + article.tags.size();
            int linkNumLast = tagNumLast + 1 + article.parameters.size();

            // The checks for 0, 1 and 2 come first, so the keyword branch only matches positions 3
            // to tagNumLast - 1; with no tags that range is empty and position 3 becomes the link
            // title. Positions past linkNumLast give -1.
            if (position == 0) return 0;
            else if (position == 1) return 1;
            else if (position == 2) return 2;
            else if (1 < position && position < tagNumLast ) return 3;
            else if (position == tagNumLast) return 4;
            else if (tagNumLast < position && position < linkNumLast) return 5;
            else if (position == linkNumLast) return 6;
            else return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (viewType == 0) {
                return new HeaderViewHolder(inflater.inflate(R.layout.article_detail_header, null));
            } else if (viewType == 1) {
                return new ArticleBodyViewHolder(inflater.inflate(
                        R.layout.article_detail_cell, parent, false));
            } else if (viewType == 2) {
                // Types 2 and 6 share SpacerViewHolder but inflate different layouts; keeping
                // separate type numbers stops RecyclerView from recycling one spacer as the other.
                return new SpacerViewHolder(inflater.inflate(
                        R.layout.article_keyword_margin, parent, false));
            } else if (viewType == 3) {
                return new KeywordViewHolder(inflater.inflate(
                        R.layout.article_keyword_cell, parent, false));
            } else if (viewType == 4) {
                return new LinkTitleViewHolder(inflater.inflate(
                        R.layout.article_detail_link_title, parent, false));
            } else if (viewType == 5) {
                return new LinkViewHolder(inflater.inflate(
                        R.layout.article_detail_link_cell, parent, false));
            } else if (viewType == 6) {
                return new SpacerViewHolder(inflater.inflate(
                        R.layout.article_detail_link_marginview, parent, false));
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The type is recomputed from the position instead of read from the holder, so it
            // matches the holder only while the tag and parameter counts are the same as when the
            // holder was created.
            int viewType = getItemViewType(position);
            HeaderViewHolder headerHolder = null;
            SpacerViewHolder spacerHolder = null;
            KeywordViewHolder keywordHolder = null;
            LinkViewHolder linkHolder = null;
            if (viewType == 0) {

                headerHolder = (HeaderViewHolder) holder;
                // Fills the header from artist, date and album, which hold the argument values at
                // first and the server's values after articleCallback, once this row is bound
                // again.
                headerHolder.titleView.setText(article.artist);

                SimpleDateFormat dateFormatter;
                String strDate;
                try {
                    // DateFormat.getInstance() parses with the default locale's short date and
                    // time pattern; if that fails, or date is null, the catch shows the raw date
                    // string instead of the reformatted Tokyo-time text.
                    Date date = DateFormat.getInstance().parse(article.date);
                    dateFormatter = AppUtils.createTokyoDateFormat(getString(
                            R.string.article_date_format));
                    strDate = dateFormatter.format(date);
                    headerHolder.dateView.setText(strDate);
                } catch (Exception ex) {
                    headerHolder.dateView.setText(article.date);
                }
                headerHolder.categoryView.setText(article.album);

                // On API 21 and later each view gets a transition name made of the article title
                // plus a fixed suffix, so a title "A" yields "A_Title", "A_Date" and "A_Category".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    headerHolder.titleView.setTransitionName(article.title + "_Title");
                    headerHolder.dateView.setTransitionName(article.title + "_Date");
                    headerHolder.categoryView.setTransitionName(article.title + "_Category");
                }

                // load image
                Bitmap bitmap = ImageCache.getInstance().getFromDiskCache(article.title, "article");
                if (bitmap == null) {
                    loadArticleImage();
                } else {
                    headerHolder.articleImage.setImageBitmap(bitmap);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The image transition name is set only once a bitmap is shown, so a
                        // header without an image has no image transition.
                        headerHolder.articleImage.setTransitionName(article.title + "_Image");
                    }
                }

            } else if (viewType == 1) {

                final ArticleBodyViewHolder bodyHolder = (ArticleBodyViewHolder) holder;
                // The argument-built article does not set comment, so the body stays empty until
                // articleCallback installs the server article and rebinds row 1; the channel name
                // is set only in this branch too.
                if (article.comment != null && article.comment.length() > 0) {
                    // coverUrl is the base URL, so relative links and images in the HTML resolve
                    // against it; the history URL is null.
                    bodyHolder.webView.loadDataWithBaseURL(article.coverUrl, article.comment, "text/html", "UTF-8", null);
                    // The client has two jobs: after a load it reveals the back-to-source row and
                    // expands the list, and it sends every link tap out of the WebView.
                    bodyHolder.webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // Asks the WebView to measure itself again now that its content is
                            // loaded, so the row can take the page height.
                            view.requestLayout();
                            // new Handler() binds to the looper of the calling thread, which for
                            // onPageFinished is the UI thread, so the delayed row insertion runs
                            // on that thread 100 ms later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // The back-to-source row is revealed here, after a page has
                                    // finished, each time it does.
                                    bodyHolder.backButtonLayout.setVisibility(View.VISIBLE);
                                    int keywordNum = article.tags.size();
                                    int linkNum = article.parameters.size();
                                    if (itemCount == 2 && (keywordNum > 0 || linkNum > 0)) {
                                        // The row count is recomputed only here, 100 ms after the
                                        // page finishes, once, and only when tags or parameters
                                        // exist. Otherwise the list keeps just the header and
                                        // body. With 2 tags and 3 parameters,
                                        // noSpacerCellNum is 2+1+1+3+1 = 8 and itemCount is 10,
                                        // which matches linkNumLast 9 in getItemViewType.
                                        int noSpacerCellNum = keywordNum + 1 + 1 + linkNum + 1;
                                        itemCount = noSpacerCellNum + 2;
                                        // Inserting from position 2 leaves the header and body
                                        // rows in place, so neither is rebound and the WebView
                                        // keeps its loaded page.
                                        adapter.notifyItemRangeInserted(2, noSpacerCellNum);
                                    }
                                }
                            }, 100);
                        }

                        // API 24 and later call this overload. Like the String one below, it hands
                        // the URL to an ACTION_VIEW intent and returns true, so the WebView itself
                        // never navigates away from the article.
                        @TargetApi(24)
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            Uri url = request.getUrl();
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                            return true;
                        }

                        // Older API levels call this String overload; the behaviour is the same.
                        @SuppressWarnings("deprecation")
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url_str) {
                            Uri url = Uri.parse(url_str);
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                            return true;
                        }
                    });
                    bodyHolder.channelName.setText(article.channelName);
                }
            } else if (viewType == 2) {
                spacerHolder = (SpacerViewHolder) holder;
                // The spacer above the keywords is hidden when there are no tags, which happens
                // when only link parameters made the list grow.
                if (article.tags.size() == 0) { // hide the keyword area
                    spacerHolder.rootView.setVisibility(View.GONE);
                }
            } else if (viewType == 3) {
                keywordHolder = (KeywordViewHolder) holder;
                // The first keyword sits at position 3, so with tags ["a", "b"], positions 3 and 4
                // read indices 0 and 1.
                final String keywordName = article.tags.get(position-3); // cell position - first keyword position
                keywordHolder.keywordName.setText(keywordName);
                keywordHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The favorite and search buttons of every keyword row share
                        // lastClickTime, so a tap on any of them is measured against the last
                        // accepted tap on any other. The time is recorded only after the check
                        // passes.
                        if (!isDebounceElapsed(lastClickTime)) return;
                        lastClickTime = System.currentTimeMillis();

                        // detailCallback must be set, so the host activity must implement
                        // ArticleDetailCallback. The keyword is passed with isTerms false, and the
                        // runnable that sends the favorite event is handed to the host, which
                        // decides when to run it.
                        detailCallback.onConfirmRequested(false, keywordName, getString(R.string.input_keyword_dialog_message_for_keyword), new Runnable() {
                            public void run() {
                                AnalyticsTracker.getInstance().trackFavoriteAction(6);
                            }
                        });
                    }
                });
                keywordHolder.searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isDebounceElapsed(lastClickTime)) return;
                        lastClickTime = System.currentTimeMillis();
                        // lastClickTime is already updated before this check, so a tap made with
                        // no selected device does nothing yet still counts for the debounce.
                        DeviceSettings device = DeviceHistory.getSelectedDevice();
                        if (device != null) {
                            // The popup is scoped to the selected device's identifier, with 0
                            // passed as drmKey.
                            detailCallback.showActivityPopup(device.getDeviceIdentifier(), 0, keywordName);
                        }
                    }
                });
            } else if (viewType == 4) {
                // nop

            } else if (viewType == 5) {
                linkHolder =(LinkViewHolder) holder;
                // The first link follows the keyword spacer, the keywords and the link title, so
                // its index is position - (3 + tags + 1); with 2 tags, position 6 reads parameter
                // 0.
                final ShareDetails.ShareParameter clipParam = article.parameters.get(position-(3+article.tags.size()+1));
                // A parameter's value is the visible caption, and its key is the URI opened in an
                // external viewer when the caption is tapped.
                linkHolder.captionView.setText(clipParam.value);
                linkHolder.captionView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Uri page = Uri.parse(clipParam.key);
                        Intent intent = new Intent(Intent.ACTION_VIEW, page);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Looks up the header's child views once per holder so binds only set their contents.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView articleImage;
        TextView titleView;
        TextView dateView;
        TextView categoryView;

        public HeaderViewHolder(View rootView) {
            super(rootView);

            this.rootView = rootView;
            articleImage = (ImageView) rootView.findViewById(R.id.articleImage);
            titleView = (TextView) rootView.findViewById(R.id.articleTitle);
            dateView = (TextView) rootView.findViewById(R.id.articleDate);
            categoryView = (TextView) rootView.findViewById(R.id.articleCategory);
        }
    }

    private class SpacerViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        public SpacerViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    /**
     * The WebView settings and the origin-button listener are applied once, when the holder is
     * created, not on each bind.
     */
    private class ArticleBodyViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        WebView webView;
        LinearLayout backButtonLayout;
        TextView originButton;
        TextView channelName;

        public ArticleBodyViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            webView = (WebView)rootView.findViewById(R.id.articleDetail);
            backButtonLayout = (LinearLayout) rootView.findViewById(R.id.back_button_layout);
            originButton = (TextView) rootView.findViewById(R.id.back_origin);
            // article is read at tap time, so the button opens the coverUrl of whichever article
            // is current then, the server one once it has arrived.
            originButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Uri page = Uri.parse(article.coverUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, page);
                    startActivity(intent);
                }
            });
            channelName = (TextView) rootView.findViewById(R.id.ch_name);

            WebSettings webSetting = webView.getSettings();
            // JavaScript is off. Pinch zoom works without on-screen zoom controls, and with
            // overview mode and the wide viewport off the page is laid out at the view's own
            // width.
            webSetting.setJavaScriptEnabled(false);
            webSetting.setBuiltInZoomControls(true);
            webSetting.setSupportZoom(true);
            webSetting.setDisplayZoomControls(false);
            webSetting.setLoadWithOverviewMode(false);
            webSetting.setUseWideViewPort(false);

            // The scale passed scales with screen density: on a density-3.0 screen it is 300, on a
            // density-1.0 screen 100. getActivity() must be non-null here, which holds while the
            // fragment is attached.
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int defaultSize = (int) (metrics.density * 100f);
            webView.setInitialScale(defaultSize);  // initial scale of 100%
        }
    }

    private class LinkTitleViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        public LinkTitleViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    private class KeywordViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView keywordName;
        ImageView favoriteButton;
        FrameLayout searchButton;

        public KeywordViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            keywordName = (TextView)rootView.findViewById(R.id.keyword_name);
            favoriteButton = (ImageView)rootView.findViewById(R.id.favorite_button);
            searchButton = (FrameLayout) rootView.findViewById(R.id.keyword_search);
        }
    }

    private class LinkViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView captionView;

        public LinkViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            captionView = (TextView) rootView.findViewById(R.id.caption);
        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach. The back arrow checks for null
     * before calling it; the other callers assume the host implements it.
     */
    public interface ArticleDetailCallback {
         void showActivityPopup(String deviceId, int drmKey, String keyword);
         void showRelatedPopup(String articleTitle, RelatedProgramRequest.RelatedListType relatedListType);
         void onConfirmRequested(boolean isTerms, String targetText, String alertText, Runnable onClick);
        void closeFullScreenPopup();
    }

    /**
     * Null when the host activity does not implement ArticleDetailCallback.
     */
    private ArticleDetailCallback detailCallback = null;

    /**
     * True between onStart and onStop; showDialog drops its message while this is false.
     */
    private boolean started = false;

    /**
     * Time of the last accepted keyword-button tap, shared by all keyword rows.
     */
    private long lastClickTime = 0;

    /**
     * Also referenced from the body row's delayed runnable, which notifies it of the inserted
     * rows.
     */
    private ArticleDetailAdapter adapter;


    /**
     * One tag is shared by both related-program failure dialogs.
     */
    private static String errorDialogTag = "ERROR";

    /**
     * A new main-looper Handler is made on each call, and the runnable is always posted, so it
     * runs later even when the caller is already on the main thread.
     */
    private void runOnMainThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    // show message
    private void showDialog(String message, String tag) {

        // While stopped the message is dropped, not queued. Otherwise the dialog has no title, one
        // OK button marked as the recommended choice, and this fragment as its target, so its
        // button presses come back to onDialogButton.
        if (!isStarted()) {
            return;
        }

        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Set in onCreateView; the callbacks below that rebind rows reach the adapter through it.
     */
    private RecyclerView recyclerView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Pending requests are kept so that onStop can cancel all of them and a pull-to-refresh can
     * cancel the related ones.
     */
    private AsyncRequestTask articleRequest = null;
    private AsyncRequestTask recordRequest = null;
    private AsyncRequestTask futureRequest = null;
    /**
     * Overlay that shows crawl progress or a crawl error, driven by crawlingListener and restored
     * in onStart.
     */
    private RelativeLayout crawlingStatus = null;

    /**
     * Starts as the partial copy read from the arguments and is replaced by the full server
     * result. The adapter, getRelatedList and the click handlers all read this field.
     */
    private ShareDetails article = null;
    /**
     * Filled by the related-program callbacks and handed out by reference from getRelatedList;
     * only the refresh handler clears them.
     */
    private ArrayList<ProgramItem> futureList = new ArrayList<ProgramItem>();
    private ArrayList<ProgramItem> recordList = new ArrayList<ProgramItem>();

    /**
     * Shown only when the matching related list has at least one usable item.
     */
    FloatingButton reserveButton = null;
    FloatingButton playButton = null;

    /**
     * The callback may arrive off the main thread, so all of its work is posted to the main
     * looper.
     */
    private RequestManager.MediaCallback articleCallback = new RequestManager.MediaCallback() {
        @Override
        public void onMediaResult(int result, String status, String errorCode, String errorMessage, ShareDetails details) {
            runOnMainThread(new Runnable() {
                public void run() {
                    // Only result 1 with status "OK" replaces article with the server details;
                    // every other outcome keeps the argument data. articleRequest is cleared in
                    // all cases, so onStop does not cancel a finished request.
                    if (result == 1) {
                        if (status.equals("OK")) {
                            article = details;

                            // Only the body row is rebound; the header shows the server's title,
                            // date and category only when row 0 is bound again, as after an image
                            // download.
                            recyclerView.getAdapter().notifyItemChanged(1);

                            // Only the drama and anime genres send an analytics event, labelled
                            // with the article title; any other genre sends nothing.
                            if (article.genre.equals(ArticleListRequest.ArticleGenre.DRAMA.getValue())) {
                                AnalyticsTracker.getInstance().sendEventWithLabel(getString(
                                        R.string.ga_category_article), getString(R.string.article_drama_news), article.title);
                            } else if (article.genre.equals(ArticleListRequest.ArticleGenre.ANIME.getValue())) {
                                AnalyticsTracker.getInstance().sendEventWithLabel(getString(
                                        R.string.ga_category_article), getString(R.string.article_anime_news), article.title);
                            }
                        }
                    }
                    articleRequest = null;
                }
            });
        }
    };

    /**
     * Single named background handler for image downloads; onStop flushes what it still has
     * pending.
     */
    private BackgroundHandler backgroundExecutor = new BackgroundHandler("article_detail");

    /**
     * Downloads the header image off the main thread and caches it; the header only shows it after
     * the rebind posted here.
     */
    private void loadArticleImage() {

        // With no image URL nothing is downloaded, and the header stays without an image.
        if (article.composer == null) return;

        backgroundExecutor.post(new Runnable() {
            public void run() {

                InputStream is = null;
                try {
                    URL url = new URL(article.composer);
                    is = url.openConnection().getInputStream();
                    // decodeStream returns null for data it cannot decode, in which case nothing
                    // is cached or rebound.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null) {
                        //cache
                        ImageCache.getInstance().saveToDiskCache(article.title, "article", bitmap);
                        runOnMainThread(new Runnable() {
                            public void run() {
                                // Rebinding row 0 makes the header take its cached-bitmap branch.
                                recyclerView.getAdapter().notifyItemChanged(0);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Network and decode errors are only printed; the header keeps no image and
                    // nothing retries until the row is bound again.
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether or not the download worked, and errors from
                    // closing it are ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Registered in onStart and removed in onStop, so the overlay is only updated while the
     * fragment is started.
     */
    private CrawlManager.CrawlListener crawlingListener = new CrawlManager.CrawlListener() {
        @Override
        public void onStart(String deviceId) {
            // Events with no device id, or for a device DeviceHistory does not know, are ignored.
            if (deviceId == null) return;
            DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
            if (device == null) return;

            runOnMainThread(new Runnable() {
                public void run() {
                    // When a crawl starts, the overlay is hidden one second later, with the delay
                    // posted on the overlay view itself.
                    crawlingStatus.postDelayed(new Runnable() {
                        public void run() {
                            crawlingStatus.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onProgress(String deviceId, String message) {
            if (deviceId == null) return;
            final DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
            if (device == null) return;
            // The overlay title shows the device's friendly name and the progress line shows the
            // message; the close button stays hidden while the crawl is running.
            runOnMainThread(new Runnable() {
                public void run() {
                    Context app = ForDigaApplication.getInstance();
                    String title = app.getString(R.string.wal_crawling_device,
                            device.dlnaDevice.getFriendlyName()); // Update dialog title to current device name
                    TextView titleView = (TextView)crawlingStatus.findViewById(R.id.wal_crawling_message);
                    titleView.setText(title);
                    TextView textView = (TextView)crawlingStatus.findViewById(R.id.wal_crawling_progress);
                    textView.setText(message);
                    crawlingStatus.findViewById(R.id.crawling_close).setVisibility(View.GONE);
                    crawlingStatus.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onComplete(String deviceId) {
            // Completion hides the overlay for any non-null device id without looking the device
            // up.
            if (deviceId == null) return;
            runOnMainThread(new Runnable() {
                public void run() {
                    crawlingStatus.findViewById(R.id.crawling_close).setVisibility(View.GONE);
                    crawlingStatus.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onError(String deviceId, final String message) {
            // An error puts the crawl message in the title line, clears the progress line and
            // shows the close button, which calls CrawlManager.cancel() when tapped.
            if (deviceId == null) return;

            final DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
            if (device == null) return;

            Context app = ForDigaApplication.getInstance();
            String title = app.getString(R.string.wal_crawling_device,
                    device.dlnaDevice.getFriendlyName());
            TextView titleView = (TextView)crawlingStatus.findViewById(R.id.wal_crawling_message);
            titleView.setText(message);
            TextView textView = (TextView)crawlingStatus.findViewById(R.id.wal_crawling_progress);
            textView.setText("");
            // show dismiss button
            crawlingStatus.findViewById(R.id.crawling_close).setVisibility(View.VISIBLE);
            crawlingStatus.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancel(String deviceId) {
            // Cancel hides the overlay whatever the device id, including null.
            runOnMainThread(new Runnable() {
                public void run() {
                    crawlingStatus.findViewById(R.id.crawling_close).setVisibility(View.GONE);
                    crawlingStatus.setVisibility(View.GONE);
                }
            });
        }
    };

    private void loadRelatedPrograms(String id) {
        // Without a selected device nothing is requested; its UUID scopes both related-program requests.
        DeviceSettings selected = DeviceHistory.getSelectedDevice();
        // The device UUID also scopes both related-program requests below.
        if (selected == null) return;
        String uuid = selected.dlnaDevice.getUuid();

        // Both requests run at once, and each callback updates only its own list and button.
        // Results are appended, not replaced, so a caller that reloads must clear the lists first,
        // as the refresh handler does.
        recordRequest = RequestManager.getInstance().startRelatedRequest(id, RelatedProgramRequest.RelatedListType.RECORD, uuid, new RequestManager.TagCallback() {
            @Override
            public void onResult(int result, String errorCode, String errorMessage, ArrayList<ProgramItem> list) {
                // Result 1 is success; result 3 is ignored; any other value shows the failure
                // dialog, which is dropped if the fragment is stopped.
                if (result == 1) {
                    if (list == null || list.size() == 0) {
                        playButton.setVisibility(View.GONE);
                        return;
                    }
                    // Only items with a non-empty recordId are kept. For three items where one has
                    // an empty recordId, two are added and the play button is shown.
                    for (ProgramItem er : list) {
                        if (!TextUtils.isEmpty(er.recordId)) {
                            recordList.add(er);
                        }
                    }
                    if (recordList.size() > 0) playButton.setVisibility(View.VISIBLE);
                    else playButton.setVisibility(View.GONE);
                } else if (result == 3) {
                } else {
                    showDialog(getString(R.string.get_relatedpgmlist_failed), errorDialogTag);
                }
            }
        });

        futureRequest = RequestManager.getInstance().startRelatedRequest(id, RelatedProgramRequest.RelatedListType.FUTURE, uuid, new RequestManager.TagCallback() {
            @Override
            public void onResult(int result, String errorCode, String errorMessage, ArrayList<ProgramItem> list) {
                if (result == 1) {
                    if (list == null || list.size() == 0) {
                        reserveButton.setVisibility(View.GONE);
                        return;
                    }
                    for (ProgramItem er : list) {
                        // The same filter for upcoming programs uses futureId and drives the
                        // reserve button.
                        if (!TextUtils.isEmpty(er.futureId)) {
                            futureList.add(er);
                        }
                    }
                    if (futureList.size() > 0) reserveButton.setVisibility(View.VISIBLE);
                    else reserveButton.setVisibility(View.GONE);
                } else if (result == 3) {
                } else {
                    showDialog(getString(R.string.get_relatedpgmlist_failed), errorDialogTag);
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy, and only when the title matches the current article; any
     * other title, or any list type besides FUTURE or RECORD, gives null.
     */
    public ArrayList<ProgramItem> getRelatedList(String articleTitle, RelatedProgramRequest.RelatedListType relatedListType) {

        if (article.title.equals(articleTitle)) {
            if (relatedListType == RelatedProgramRequest.RelatedListType.FUTURE)
                return futureList;
            else if (relatedListType == RelatedProgramRequest.RelatedListType.RECORD)
                return recordList;
        }
        return null;
    }

    /**
     * Every dialog from showDialog is dismissed on any of the three standard buttons, whatever its
     * tag.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object param) {
        if (button == DialogInterface.BUTTON_POSITIVE || button == DialogInterface.BUTTON_NEGATIVE || button == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();
        }
    }

    /**
     * onActivityCreated runs after onCreateView, so on re-creation this replaces the
     * argument-built article with the saved one. Only these five fields come back; composer,
     * comment, tags and parameters are not restored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            article = new ShareDetails();
            article.title = savedInstanceState.getString("ARTICLE_ID");
            article.genre = savedInstanceState.getString("ARTICLE_GENRE");
            article.artist = savedInstanceState.getString("ARTICLE_TITLE");
            article.date = savedInstanceState.getString("ARTICLE_DATE");
            article.album = savedInstanceState.getString("ARTICLE_CATEGORY");
        }
    }

    /**
     * Each interface is only assigned if the host activity implements it, so the matching field
     * stays null otherwise.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        if (activity instanceof BaseFragment.Listener)
            listener = (BaseFragment.Listener) activity;
        if (activity instanceof ArticleDetailFragment.ArticleDetailCallback)
            detailCallback = (ArticleDetailFragment.ArticleDetailCallback) activity;
    }

    /**
     * Both floating buttons ask the host for the related popup for the current article title, with
     * the list type that matches the button; other view ids fall through.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.article_reserve_button:
                detailCallback.showRelatedPopup(article.title, RelatedProgramRequest.RelatedListType.FUTURE);
                break;
            case R.id.article_play_button:
                detailCallback.showRelatedPopup(article.title, RelatedProgramRequest.RelatedListType.RECORD);
                break;
            default:
                break;
        }
    }

    /**
     * The article must already exist before the genre check, so the fragment must be created
     * through newInstance or have arguments. The floating buttons are assigned before
     * loadRelatedPrograms runs, because its callbacks change their visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_article_detail, container, false);

        Bundle args = getArguments();
        if (args != null) {
            article = new ShareDetails();
            article.title = args.getString("ARTICLE_ID");
            article.genre = args.getString("ARTICLE_GENRE");
            article.artist = args.getString("ARTICLE_TITLE");
            article.date = args.getString("ARTICLE_DATE");
            article.album = args.getString("ARTICLE_CATEGORY");
            article.composer = args.getString("ARTICLE_IMAGE");
        }

       // set header title
        TextView headerTitle = (TextView) view.findViewById(R.id.header_title_text);
        // A genre other than drama or anime leaves the header text as the layout defines it.
        if (article.genre.equals(ArticleListRequest.ArticleGenre.DRAMA.getValue())) {
            headerTitle.setText(R.string.article_drama_news);
        } else if (article.genre.equals(ArticleListRequest.ArticleGenre.ANIME.getValue())) {
            headerTitle.setText(R.string.article_anime_news);
        }
        view.findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailCallback!=null) detailCallback.closeFullScreenPopup();
            }
        });


        recyclerView = (RecyclerView)view.findViewById(R.id.articleDetailView);
        // Both the adapter and the layout manager use the activity saved in onAttach.
        adapter = new ArticleDetailAdapter(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        crawlingStatus = (RelativeLayout)view.findViewById(R.id.crawling_status);
        crawlingStatus.findViewById(R.id.crawling_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling goes through the shared CrawlManager, whose onCancel event then hides
                // the overlay.
                CrawlManager.getInstance().cancel();
            }
        });
        crawlingStatus.findViewById(R.id.crawling_close).setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // A pull must travel 300 before a refresh fires.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the crawl overlay and the floating buttons show
                // the refresh's progress instead.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Starts a crawl on the selected device, if there is one; the related programs are
                // reloaded either way.
                DeviceSettings selected = DeviceHistory.getSelectedDevice();
                if (selected != null) {
                    String deviceId = selected.dlnaDevice.getUuid();
                    CrawlManager.getInstance().start(deviceId);
                }

                // Pending related requests are cancelled and both lists cleared before reloading,
                // because the callbacks append to the lists and would otherwise mix old and new
                // results.
                if (recordRequest != null) recordRequest.requestCancel();
                if (futureRequest != null) futureRequest.requestCancel();
                futureList.clear();
                recordList.clear();
                reserveButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                loadRelatedPrograms(article.title);
            }
        });
        swipeRefresh.setEnabled(true);

        // reserve button
        reserveButton = (FloatingButton)view.findViewById(R.id.article_reserve_button);
        reserveButton.setContent(0, getString(R.string.article_reserve), R.drawable.fbtn_reserve);
        reserveButton.setOnClickListener(this);
        // play button
        playButton = (FloatingButton)view.findViewById(R.id.article_play_button);
        playButton.setContent(3, getString(R.string.start_contents), R.drawable.fbtn_play);
        playButton.setOnClickListener(this);

        // The title is the id used by both the article request and the related-program requests,
        // so with no title neither is started.
        if (article.title != null) {
            articleRequest = RequestManager.getInstance().startArticleRequest(article.title, articleCallback);
            loadRelatedPrograms(article.title);
        }

        return view;
    }

    /**
     * Uses the same key mapping as newInstance and onActivityCreated. composer is not saved, so
     * after restoration loadArticleImage finds no URL and the header image comes only from the
     * disk cache.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("ARTICLE_ID", article.title);
        outState.putString("ARTICLE_GENRE", article.genre);
        outState.putString("ARTICLE_TITLE", article.artist);
        outState.putString("ARTICLE_DATE", article.date);
        outState.putString("ARTICLE_CATEGORY", article.album);
    }

    private boolean isStarted() {
        return started;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the overlay is restored, so events that arrive after this point keep
        // it current.
        CrawlManager.getInstance().addListener(crawlingListener);
        if (CrawlManager.getInstance().isRunning()) {
            String status = CrawlManager.getInstance().getLastStatus();
            if (status != null) {
                // A running crawl is taken to mean a device is selected, since its friendly name
                // is read without a null check.
                String deviceName = DeviceHistory.getSelectedDevice().dlnaDevice.getFriendlyName();
                Context app = ForDigaApplication.getInstance();
                String title = app.getString(R.string.wal_crawling_device, deviceName); // Update dialog title to current device name
                ((TextView)crawlingStatus.findViewById(R.id.wal_crawling_message)).setText(title);
                ((TextView)crawlingStatus.findViewById(R.id.wal_crawling_progress)).setText(status);
                crawlingStatus.setVisibility(View.VISIBLE);
            }
        } else {
            // With no crawl running, any last status is shown as an error-style message with the
            // close button visible.
            String title = CrawlManager.getInstance().getLastStatus();
            if (title != null) {
                ((TextView)crawlingStatus.findViewById(R.id.wal_crawling_message)).setText(title);
                ((TextView)crawlingStatus.findViewById(R.id.wal_crawling_progress)).setText("");
                // show dismiss button
                crawlingStatus.findViewById(R.id.crawling_close).setVisibility(View.VISIBLE);
                crawlingStatus.setVisibility(View.VISIBLE);
            }
        }
        // Set last, so dialogs are allowed only once the overlay state has been restored.
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;

        // Each request is cancelled and cleared so that a refresh or a later stop does not cancel
        // it again.
        if (articleRequest != null) {
            articleRequest.requestCancel();
            articleRequest = null;
        }
        if (recordRequest != null) {
            recordRequest.requestCancel();
            recordRequest = null;
        }
        if (futureRequest != null) {
            futureRequest.requestCancel();
            futureRequest = null;
        }
        // Drops image downloads that have not started yet.
        backgroundExecutor.flushPending();

        // Removed last, so crawl events no longer reach views while the fragment is stopped.
        CrawlManager.getInstance().removeListener(crawlingListener);
    }

}
