/*
 * Feeds a horizontal RecyclerView of recommendation cards from a list that holds either
 * SettingsData entries or a Flag marking an empty or failed result. A single viewType fixed at
 * construction picks both the cell layout in onCreateViewHolder and which fields onBindViewHolder
 * fills. Binding resolves each thumbnail from a URL, from a URL cached by ThumbnailManager, or
 * from a category placeholder drawable. When no cached URL exists, binding asks the
 * ItemClickListener to fetch one, and markItemUpdated later switches that row to its placeholder
 * and rebinds it. setClickListener should be called before any item is bound, because taps and URL
 * requests call the listener directly.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.response.RecordListParser;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.cache2.ThumbnailManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.data.settings.Flag;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

// RecyclerView.Adapter を継承したクラス
public class RecommendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate cells, read display metrics, resolve strings and open typed arrays, so it
     * must be non-null before the RecyclerView asks for any view.
     */
    Context context = null;
    /**
     * Each element is either a Flag or a SettingsData; onBindViewHolder casts anything that is not
     * a Flag to SettingsData. setItems replaces the whole list.
     */
    LinkedList<Object> items = new LinkedList<>();
    /**
     * The one type for every row. Values 0 to 2 inflate the future cell, 3 to 5 the recorded cell,
     * and any other value falls back to the future cell.
     */
    int viewType;
    /**
     * Fraction of the shorter screen side used as the cell width on screens under 6.5 inches,
     * applied only when the layout declares MATCH_PARENT; a 1080 px short side gives 1080 * 0.4 =
     * 432 px.
     */
    private float widthRatio = 0.4f;
    /**
     * Fraction used on screens of 6.5 inches or more; a 1600 px short side gives 1600 * 0.2 = 320
     * px.
     */
    private float narrowWidthRatio = 0.2f;

    // 二重クリック防止用
    private long lastClickTime = 0;
    /**
     * A tap counts only if it comes more than this many milliseconds after the last accepted tap.
     */
    private long clickIntervalMs = 500;

    /**
     * Receives taps and thumbnail URL requests; it stays null until setClickListener is called.
     */
    private ItemClickListener clickListener = null;
    /**
     * Optional; notifyEmpty checks it for null, so leaving it unset is allowed.
     */
    private EmptyListener emptyListener = null;

    /**
     * The viewType cannot be changed later, so showing a different card style needs a new adapter.
     */
    public RecommendListAdapter(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    /**
     * Maps a buildCacheKey string to a randomly chosen drawable id, so an item whose token has no
     * fixed placeholder keeps the same picture across rebinds. getNewsDummyResId and getDummyResId
     * share this map, and nothing in this class removes entries.
     */
    private HashMap<String, Integer> dummyImageCache = new HashMap<>();

    // セルのクリックなどのイベントを処理するためのリスナー
    public interface ItemClickListener {
        /**
         * Called after the debounce check when a card or its detail icon is tapped, with the item
         * bound to that holder.
         */
        void onItemClick(SettingsData image);

        /**
         * Called from loadThumbnailWithId when the item has content info but no cached URL. The
         * position and adapter it receives are what markItemUpdated and notifyItemChanged take to
         * redraw that row.
         */
        void onRecordRequest(SettingsData item, int position, int viewType, RecommendListAdapter adapter);
    }

    /**
     * Serves viewTypes 3 to 5 for items not yet marked secure. With no content info it shows the
     * placeholder. With a cached URL it shows the placeholder and starts loading that URL.
     * Otherwise it requests the URL through the listener.
     */
    private void loadThumbnailWithId(SettingsData image, int position, AspectRatioWebImageView view) {
        // サムネイルを読み込む (キャッシュ済みURLがあればそれを使う)
        view.setImageBitmap(null);
        // まず存在するかチェック。
        if (null != image.settings.contentInfo) {
            // Passes contentInfo through its string form into a new ContentInfo, which is the type
            // getCachedUrl is given.
            ContentInfo info = new ContentInfo();
            info.fromJson(image.settings.contentInfo.toString());
            String cachedUrl = ThumbnailManager.getInstance().getCachedUrl(info);
            if (null != cachedUrl) {
                int dummyId = getDummyResId(image);
                // キャッシュ済みURLを適用する。読み込みまではダミー画像を表示する。
                Bitmap bitmap = ImageCache.getInstance().loadResourceBitmap(dummyId);
                view.setTaggedBitmap(cachedUrl, bitmap);
                view.setImage(cachedUrl);
            } else {
                // The view stays cleared here until the row is rebound. markItemUpdated sets
                // secure, so the next bind shows the placeholder and does not repeat this request.
                clickListener.onRecordRequest(image, position, viewType, this);
            }
        } else {
            // Without content info no URL can be looked up, so the category placeholder is shown
            // at once.
            int dummyId = getDummyResId(image);
            Bitmap bitmap = ImageCache.getInstance().loadResourceBitmap(dummyId);
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Serves viewTypes 0 to 2 with the future-style placeholder set, and passes image.username
     * where the other path passes a cached URL.
     */
    private void loadThumbnail(SettingsData image, AspectRatioWebImageView view) {
        // サムネイルを読み込む (URLがなければダミー画像が表示される)
        int dummyId = getNewsDummyResId(image);
        // Clearing first stops a recycled holder from showing the previous row's picture.
        view.setImageBitmap(null);
        Bitmap bitmap = ImageCache.getInstance().loadResourceBitmap(dummyId);
        // A null or empty username leaves only the placeholder and starts no load.
        if (null != image.username && image.username.length() > 0) {
            view.setTaggedBitmap(image.username, bitmap);
            view.setImage(image.username);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * One timestamp is shared by all rows, so an accepted tap on any card blocks taps on every
     * card for the interval. With lastClickTime 10000, a tap at 10400 fails because 10400 > 10500
     * is false, and the window does not move; a tap at 10501 passes and becomes the new
     * lastClickTime.
     */
    private boolean isClickAllowed() {
        long clickTime = System.currentTimeMillis();

        if (clickTime > lastClickTime + clickIntervalMs) {
            lastClickTime = clickTime;
            return true;
        }

        return false;
    }

    // adapterが内部で保持しているデータ数を教える
    @Override
    public int getItemCount() {
        // A list that holds only a Flag counts as one row, so the empty-state cell is drawn.
        return items.size();
    }

    // positionで指定された位置のデータがどのレイアウトを使うかを教える
    @Override
    public int getItemViewType(int position) {
        // Position is ignored, so the RecyclerView only ever creates one kind of holder per
        // adapter.
        return viewType;
    }

    // ViewHolder が生成された時に呼ばれる
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 表示に使う row layout ファイルを指定して、インスタンス化する
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This default is what viewTypes outside 0 to 5 end up inflating.
        int layoutResId = R.layout.future_recommend_list_carousel_cell;
        View view;
        if (viewType == 0 ||
                viewType == 1 ||
                viewType == 2) {
            layoutResId = R.layout.future_recommend_list_carousel_cell;
            view = inflater.inflate(layoutResId, parent, false);
        } else if (viewType == 3 ||
                viewType == 4 ||
                viewType == 5) {
            layoutResId = R.layout.recorded_recommend_list_carousel_cell;
            view = inflater.inflate(layoutResId, parent, false);
        } else {
            view = inflater.inflate(layoutResId, parent, false);
        }

        // Only roots that declare MATCH_PARENT are resized; fixed or wrap widths from the layout
        // are kept.
        if (view.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            // 幅がMATCH_PARENTの場合は画面の短辺から幅を決める
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // getRealMetrics reports the full display size, including areas covered by system
            // bars.
            display.getRealMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // Basing the width on the shorter side keeps the cell the same width in portrait and
            // landscape.
            int widthMin = Math.min(width, height);
            // Pixels divided by dpi give inches on each axis. For 1080 x 1920 at 403 dpi that is
            // about 2.68 and 4.76, so the diagonal is sqrt(7.18 + 22.7), about 5.47 inches, and
            // widthRatio applies.
            double x = Math.pow(displaymetrics.widthPixels / displaymetrics.xdpi, 2);
            double y = Math.pow(displaymetrics.heightPixels / displaymetrics.ydpi, 2);
            // 画面サイズの対角線上の長さ
            double screenInches = Math.sqrt(x + y);
            // 6.5インチ以上のものはタブレットとみなす
            if (screenInches >= 6.5) {
                // For example, 1600 x 2560 at 320 dpi is 5 by 8 inches, a diagonal of about 9.43,
                // so the width becomes 1600 * 0.2 = 320 px.
                view.getLayoutParams().width = (int) (widthMin * narrowWidthRatio);
            } else {
                view.getLayoutParams().width = (int) (widthMin * widthRatio);
            }
        }

        return new ViewHolder(view, viewType);
    }

    /**
     * Joins id, bitrate, height and width with dashes and appends startMs to width with no
     * separator. id 12, bitrate 800, height 720, width 1280 and startMs 1000 give
     * "12-800-720-12801000".
     */
    public String buildCacheKey(SettingsData data) {
        Session settings = data.settings;
        String keywordHash =
                settings.id + "-" + settings.bitrate + "-" + settings.height + "-" + settings.width + settings.startMs;
        return keywordHash;
    }

    // Adapterに保持しているデータをviewHolderのUIに反映する
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // listからpositionの位置のデータを取り出し、viewHolderにセットする。
        final Object item = items.get(position);
        // The cast holds because onCreateViewHolder only creates this class's ViewHolder.
        final ViewHolder mHolder = (ViewHolder) holder;
        // A Flag stands in for the whole list. Its enabled field selects error text over no-data
        // text. notifyEmpty runs on every bind of it, so the listener can fire again after
        // scrolling or rebinding.
        if (item instanceof Flag) {
            notifyEmpty();
            boolean isError = ((Flag) item).enabled;
            // Each viewType hides different content blocks. Most set recommendLayout2 INVISIBLE
            // rather than GONE, so it keeps its space in the layout; type 1 removes it with GONE.
            if (viewType == 0) {
                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.VISIBLE);
                mHolder.recommendLayout2.setVisibility(View.INVISIBLE);
                mHolder.recordedText.setVisibility(View.GONE);
                // Type 0 is the only empty state that leaves recommendLayout1 visible.
                mHolder.emptyText.setText(isError ? R.string.error_recommend : R.string.no_recommend);
            } else if (viewType == 1) {
                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.GONE);
                mHolder.recordedText.setVisibility(View.GONE);
                mHolder.emptyText.setText(isError ? R.string.error_attention : R.string.no_attention);
            } else if (viewType == 2) {
                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.INVISIBLE);
                mHolder.recordedText.setVisibility(View.GONE);
                mHolder.emptyText.setText(isError ? R.string.error_ranking : R.string.no_ranking);
            } else if (viewType == 3) {
                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                // Types 3 to 5 also hide programReserveText, which they otherwise never show.
                mHolder.programReserveText.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.INVISIBLE);
                mHolder.recordedText.setVisibility(View.GONE);
                mHolder.emptyText.setText(isError ? R.string.error_recommend : R.string.no_recommend);
            } else if (viewType == 4) {
                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.programReserveText.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.INVISIBLE);
                mHolder.emptyText.setText(isError ? R.string.error_ranking : R.string.no_ranking);
            } else if (viewType == 5) {
                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.programReserveText.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.INVISIBLE);
                mHolder.emptyText.setText(isError ? R.string.error_ranking : R.string.no_ranking);
            }
            mHolder.emptyLayout.setVisibility(View.VISIBLE);
            // The empty-state picture is decoded from application resources on each bind, not
            // loaded through ImageCache like the other placeholders.
            Bitmap bitmap = BitmapFactory.decodeResource(ForDigaApplication.getInstance().getResources(),
                    R.drawable.dummy_no);
            mHolder.thumbnailImage.setImageBitmap(bitmap);
        } else {
            // A recycled holder may have shown the empty state before, so emptyLayout has to be
            // hidden explicitly for real items.
            mHolder.emptyLayout.setVisibility(View.GONE);

            // Types 0 to 2 share title, broadcast text, reservation marker, URL thumbnail and a
            // start-to-end time range. Type 0 alone adds the star rating.
            if (viewType == 0) {

                mHolder.contentTitle.setText(((SettingsData) item).settings.codec);

                // The stars come from retryCount and the count text from interval.
                mHolder.recommendLevel.setText(
                        AppUtils.buildStarRating(((SettingsData) item).retryCount));
                mHolder.reserveTimesText.setText(AppUtils.formatCount(((SettingsData) item).interval));
                mHolder.broadcastText.setText(((SettingsData) item).settings.format);
                // programReserveText is shown only when the item's enabled field is true.
                if (!((SettingsData) item).enabled) {
                    mHolder.programReserveText.setVisibility(View.GONE);
                } else {
                    mHolder.programReserveText.setVisibility(View.VISIBLE);
                }
                // Filled even though descriptionText is set GONE a few lines below.
                mHolder.descriptionText.setText(((SettingsData) item).address);

                loadThumbnail((SettingsData) item, mHolder.thumbnailImage);

                // The start and end strings are joined with nothing between them, so any separator
                // must come from the two format resources. Both formatters are created on every
                // bind.
                SimpleDateFormat startDateFormat = AppUtils.createTokyoDateFormat(
                        context.getString(R.string.recommend_date_format_start));
                SimpleDateFormat endDateFormat = AppUtils.createTokyoDateFormat(
                        context.getString(R.string.recommend_date_format_end));

                String duration =
                        startDateFormat.format(new Date(((SettingsData) item).settings.startMs)) +
                                endDateFormat.format(new Date(((SettingsData) item).settings.endMs));
                mHolder.durationText.setText(duration);

                // Visibility is set after the text so that holders recycled from the empty state,
                // which hid these views, are restored.
                mHolder.broadcastText.setVisibility(View.VISIBLE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.VISIBLE);
                mHolder.recordedText.setVisibility(View.GONE);

                // A new listener is attached on each bind so that it captures this row's item
                // rather than the one a recycled holder last showed.
                mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });
            } else if (viewType == 1) {

                // Type 1 skips the star rating and count, and both recommend layouts are removed
                // with GONE.
                mHolder.contentTitle.setText(((SettingsData) item).settings.codec);
                mHolder.broadcastText.setText(((SettingsData) item).settings.format);
                if (!((SettingsData) item).enabled) {
                    mHolder.programReserveText.setVisibility(View.GONE);
                } else {
                    mHolder.programReserveText.setVisibility(View.VISIBLE);
                }
                loadThumbnail((SettingsData) item, mHolder.thumbnailImage);

                SimpleDateFormat startDateFormat = AppUtils.createTokyoDateFormat(
                        context.getString(R.string.recommend_date_format_start));
                SimpleDateFormat endDateFormat = AppUtils.createTokyoDateFormat(
                        context.getString(R.string.recommend_date_format_end));

                String duration =
                        startDateFormat.format(new Date(((SettingsData) item).settings.startMs)) +
                                endDateFormat.format(new Date(((SettingsData) item).settings.endMs));
                mHolder.durationText.setText(duration);

                mHolder.broadcastText.setVisibility(View.VISIBLE);

                mHolder.descriptionText.setVisibility(View.GONE);
                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.GONE);
                mHolder.recordedText.setVisibility(View.GONE);

                mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });
            } else if (viewType == 2) {
                // Type 2 shows the count from interval but no star rating.
                mHolder.contentTitle.setText(((SettingsData) item).settings.codec);

                mHolder.reserveTimesText.setText(AppUtils.formatCount(((SettingsData) item).interval));
                mHolder.broadcastText.setText(((SettingsData) item).settings.format);
                if (!((SettingsData) item).enabled) {
                    mHolder.programReserveText.setVisibility(View.GONE);
                } else {
                    mHolder.programReserveText.setVisibility(View.VISIBLE);
                }
                loadThumbnail((SettingsData) item, mHolder.thumbnailImage);

                SimpleDateFormat startDateFormat = AppUtils.createTokyoDateFormat(
                        context.getString(R.string.recommend_date_format_start));
                SimpleDateFormat endDateFormat = AppUtils.createTokyoDateFormat(
                        context.getString(R.string.recommend_date_format_end));

                String duration =
                        startDateFormat.format(new Date(((SettingsData) item).settings.startMs)) +
                                endDateFormat.format(new Date(((SettingsData) item).settings.endMs));
                mHolder.durationText.setText(duration);

                mHolder.broadcastText.setVisibility(View.VISIBLE);
                mHolder.descriptionText.setVisibility(View.GONE);

                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.VISIBLE);
                mHolder.recordedText.setVisibility(View.GONE);

                mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });
            } else if (viewType == 3) {
                // Recorded cells label the count as plays and take it from timeout, not interval.
                mHolder.contentTitle.setText(((SettingsData) item).settings.codec);
                mHolder.reserveTimesTitle.setText(R.string.recommend_play_num);
                mHolder.reserveTimesText.setText(AppUtils.formatCount(((SettingsData) item).timeout));

                SimpleDateFormat startDateFormat = AppUtils
                        .createTokyoDateFormat(
                                context.getString(R.string.recommend_date_format_start));
                // Integer division drops leftover seconds, so a position of 5399 shows 89 minutes.
                int durationMin = ((SettingsData) item).settings.position / 60;
                String duration =
                        startDateFormat.format(new Date(((SettingsData) item).settings.startMs)) +
                                context.getString(R.string.recommend_duration_format_m,
                                        durationMin);
                mHolder.durationText.setText(duration);

                // The detail icon is hidden, but it is still enabled or disabled and given a
                // listener below.
                mHolder.detailIcon.setVisibility(View.GONE);
                // The card accepts taps only when muted is true and content info is present.
                if (((SettingsData) item).settings.muted &&
                        ((SettingsData) item).settings.contentInfo != null) {
                    mHolder.detailIcon.setEnabled(true);
                    mHolder.mainLayout.setEnabled(true);
                } else {
                    mHolder.detailIcon.setEnabled(false);
                    mHolder.mainLayout.setEnabled(false);
                }

                mHolder.detailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });

                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);
                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.programReserveText.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.VISIBLE);
                mHolder.recordedText.setVisibility(View.GONE);

                // secure items skip URL lookup and show the category placeholder. markItemUpdated
                // sets this after a failed or pending URL request.
                if (((SettingsData) item).secure) {
                    int dummyId = getDummyResId((SettingsData) item);
                    Bitmap bitmap = ImageCache.getInstance().loadResourceBitmap(dummyId);
                    mHolder.thumbnailImage.setImageBitmap(bitmap);
                } else {
                    // ここでサムネイルを取得する
                    loadThumbnailWithId((SettingsData) item, position, mHolder.thumbnailImage);
                }

                mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });
                // Repeats the enabled rule after the click listener is attached; a disabled
                // mainLayout does not deliver its click.
                if (((SettingsData) item).settings.contentInfo != null) {
                    mHolder.mainLayout.setEnabled(((SettingsData) item).settings.muted);
                } else {
                    mHolder.mainLayout.setEnabled(false);
                }
            } else if (viewType == 4) {
                // Type 4 labels the count as recordings and takes it from interval.
                mHolder.contentTitle.setText(((SettingsData) item).settings.codec);
                mHolder.reserveTimesTitle.setText(R.string.recommend_record_num);
                mHolder.reserveTimesText.setText(AppUtils.formatCount(((SettingsData) item).interval));
                SimpleDateFormat startDateFormat = AppUtils
                        .createTokyoDateFormat(
                                context.getString(R.string.recommend_date_format_start));
                int durationMin = ((SettingsData) item).settings.position / 60;
                String duration =
                        startDateFormat.format(new Date(((SettingsData) item).settings.startMs)) +
                                context.getString(R.string.recommend_duration_format_m,
                                        durationMin);
                mHolder.durationText.setText(duration);

                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);
                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.programReserveText.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.VISIBLE);

                mHolder.detailIcon.setVisibility(View.GONE);
                // The same muted and content-info test chooses between the recorded and
                // not-recorded label and enables the card.
                if (((SettingsData) item).settings.muted &&
                        ((SettingsData) item).settings.contentInfo != null) {
                    mHolder.recordedText.setText(context.getString(R.string.recommend_recorded));
                    mHolder.detailIcon.setEnabled(true);
                    mHolder.mainLayout.setEnabled(true);
                } else {
                    mHolder.recordedText
                            .setText(context.getString(R.string.recommend_notrecorded));
                    mHolder.detailIcon.setEnabled(false);
                    mHolder.mainLayout.setEnabled(false);
                }

                mHolder.detailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });

                // Types 4 and 5 show recordedText, while type 3 hides it.
                mHolder.recordedText.setVisibility(View.VISIBLE);
                if (((SettingsData) item).secure) {
                    int dummyId = getDummyResId((SettingsData) item);
                    Bitmap bitmap = ImageCache.getInstance().loadResourceBitmap(dummyId);
                    mHolder.thumbnailImage.setImageBitmap(bitmap);
                } else {
                    // ここでサムネイルを取得する
                    loadThumbnailWithId((SettingsData) item, position, mHolder.thumbnailImage);
                }

                mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });
                if (((SettingsData) item).settings.contentInfo != null) {
                    mHolder.mainLayout.setEnabled(((SettingsData) item).settings.muted);
                } else {
                    mHolder.mainLayout.setEnabled(false);
                }
            } else if (viewType == 5) {
                // Type 5 matches type 4 except that the count is plays, taken from timeout.
                mHolder.contentTitle.setText(((SettingsData) item).settings.codec);
                mHolder.reserveTimesTitle.setText(R.string.recommend_play_num);
                mHolder.reserveTimesText.setText(AppUtils.formatCount(((SettingsData) item).timeout));
                SimpleDateFormat startDateFormat = AppUtils
                        .createTokyoDateFormat(
                                context.getString(R.string.recommend_date_format_start));
                int durationMin = ((SettingsData) item).settings.position / 60;
                String duration =
                        startDateFormat.format(new Date(((SettingsData) item).settings.startMs)) +
                                context.getString(R.string.recommend_duration_format_m,
                                        durationMin);
                mHolder.durationText.setText(duration);

                mHolder.broadcastText.setVisibility(View.GONE);
                mHolder.descriptionText.setVisibility(View.GONE);
                mHolder.recommendLayout1.setVisibility(View.GONE);
                mHolder.programReserveText.setVisibility(View.GONE);
                mHolder.recommendLayout2.setVisibility(View.VISIBLE);

                mHolder.detailIcon.setVisibility(View.GONE);
                if (((SettingsData) item).settings.muted &&
                        ((SettingsData) item).settings.contentInfo != null) {
                    mHolder.recordedText.setText(context.getString(R.string.recommend_recorded));
                    mHolder.detailIcon.setEnabled(true);
                    mHolder.mainLayout.setEnabled(true);
                } else {
                    mHolder.recordedText
                            .setText(context.getString(R.string.recommend_notrecorded));
                    mHolder.detailIcon.setEnabled(false);
                    mHolder.mainLayout.setEnabled(false);
                }

                mHolder.detailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });

                mHolder.recordedText.setVisibility(View.VISIBLE);
                if (((SettingsData) item).secure) {
                    int dummyId = getDummyResId((SettingsData) item);
                    Bitmap bitmap = ImageCache.getInstance().loadResourceBitmap(dummyId);
                    mHolder.thumbnailImage.setImageBitmap(bitmap);
                } else {
                    // ここでサムネイルを取得する
                    loadThumbnailWithId((SettingsData) item, position, mHolder.thumbnailImage);
                }

                mHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) return;
                        clickListener.onItemClick((SettingsData) item);
                    }
                });
                if (((SettingsData) item).settings.contentInfo != null) {
                    mHolder.mainLayout.setEnabled(((SettingsData) item).settings.muted);
                } else {
                    mHolder.mainLayout.setEnabled(false);
                }
            }
        }
    }

    /**
     * Looks up every view once per holder so binding avoids repeated searches. A field is null
     * when the inflated layout has no view with that id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View mainLayout;
        AspectRatioWebImageView thumbnailImage;
        TextView durationText;
        TextView broadcastText;
        TextView programReserveText;
        TextView contentTitle;
        TextView descriptionText;
        TextView recommendLevel;
        TextView reserveTimesTitle;
        TextView reserveTimesText;
        View recommendLayout1;
        View recommendLayout2;
        ImageView detailIcon;
        TextView recordedText;
        View emptyLayout;
        TextView emptyText;

        public ViewHolder(final View itemView, int viewType) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            thumbnailImage = (AspectRatioWebImageView) itemView.findViewById(R.id.thumbnail_image);
            durationText = (TextView) itemView.findViewById(R.id.duration_text);
            broadcastText = (TextView) itemView.findViewById(R.id.broadcast_text);
            programReserveText = (TextView) itemView.findViewById(R.id.program_reserve);
            contentTitle = (TextView) itemView.findViewById(R.id.content_title);
            descriptionText = (TextView) itemView.findViewById(R.id.description);
            recommendLevel = (TextView) itemView.findViewById(R.id.recommend_level);
            reserveTimesTitle = (TextView) itemView.findViewById(R.id.reserve_times_title);
            reserveTimesText = (TextView) itemView.findViewById(R.id.reserve_times_text);
            recommendLayout1 = itemView.findViewById(R.id.recommend_layout_1);
            recommendLayout2 = itemView.findViewById(R.id.recommend_layout_2);
            detailIcon = (ImageView) itemView.findViewById(R.id.detail);
            recordedText = (TextView) itemView.findViewById(R.id.recorded);
            emptyLayout = itemView.findViewById(R.id.empty_layout);
            emptyText = (TextView) itemView.findViewById(R.id.empty_textView);
        }
    }

    /**
     * Passing null is allowed; notifyEmpty then does nothing.
     */
    public void setEmptyListener(EmptyListener listener) {
        emptyListener = listener;
    }

    /**
     * Must be set before rows bind, because click handlers and loadThumbnailWithId call it
     * directly.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Copies into a new LinkedList, so later changes to the caller's ArrayList do not reach the
     * adapter. It does not notify the RecyclerView, so the caller has to trigger a refresh.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = new LinkedList<>(items);
    }

    /**
     * Maps the item's token, compared with RecordListParser constants, to future-style
     * placeholders. EMPTY_STRING and DEFAULT_EMPTY reuse a cached random pick or fall through to
     * make one. Any other token, including null (equals returns false for every constant), gets
     * dummy_no_f.
     */
    public int getNewsDummyResId(SettingsData data) {
        String category = data.token;
        if (RecordListParser.EMPTY_STRING.equals(category)) {
            // On a cache miss control leaves the chain and reaches the random pick below.
            Integer integer = dummyImageCache.get(buildCacheKey(data));
            if (null != integer) return integer;
        } else if (RecordListParser.CODE_0.equals(category)) {
            return R.drawable.dummy_news_f;
        } else if (RecordListParser.CODE_1.equals(category)) {
            return R.drawable.dummy_sports_f;
        } else if (RecordListParser.CODE_2.equals(category)) {
            return R.drawable.dummy_info_f;
        } else if (RecordListParser.CODE_3.equals(category)) {
            return R.drawable.dummy_dorama_f;
        } else if (RecordListParser.CODE_4.equals(category)) {
            return R.drawable.dummy_music_f;
        } else if (RecordListParser.CODE_5.equals(category)) {
            return R.drawable.dummy_variety_f;
        } else if (RecordListParser.CODE_6.equals(category)) {
            return R.drawable.dummy_cinema_f;
        } else if (RecordListParser.CODE_7.equals(category)) {
            return R.drawable.dummy_anime_f;
        } else if (RecordListParser.CODE_8.equals(category)) {
            return R.drawable.dummy_culture_f;
        } else if (RecordListParser.CODE_9.equals(category)) {
            return R.drawable.dummy_theater_f;
        } else if (RecordListParser.CODE_A.equals(category)) {
            return R.drawable.dummy_hobby_f;
        } else if (RecordListParser.CODE_B.equals(category)) {
            return R.drawable.dummy_welfare_f;
        } else if (RecordListParser.DEFAULT_EMPTY.equals(category)) {
            Integer integer = dummyImageCache.get(buildCacheKey(data));
            if (null != integer) return integer;
        } else {
            return R.drawable.dummy_no_f;
        }
        // ランダム取得
        int r = getRandomFutureDummyResId();
        dummyImageCache.put(buildCacheKey(data), r);
        return r;
    }

    /**
     * Same mapping as getNewsDummyResId but with the recorded-style drawables, used by
     * loadThumbnailWithId and the secure path.
     */
    public int getDummyResId(SettingsData data) {
        String category = data.token;
        if (RecordListParser.EMPTY_STRING.equals(category)) {
            Integer integer = dummyImageCache.get(buildCacheKey(data));
            if (null != integer) return integer;
        } else if (RecordListParser.CODE_0.equals(category)) {
            return R.drawable.dummy_news;
        } else if (RecordListParser.CODE_1.equals(category)) {
            return R.drawable.dummy_sports;
        } else if (RecordListParser.CODE_2.equals(category)) {
            return R.drawable.dummy_info;
        } else if (RecordListParser.CODE_3.equals(category)) {
            return R.drawable.dummy_dorama;
        } else if (RecordListParser.CODE_4.equals(category)) {
            return R.drawable.dummy_music;
        } else if (RecordListParser.CODE_5.equals(category)) {
            return R.drawable.dummy_variety;
        } else if (RecordListParser.CODE_6.equals(category)) {
            return R.drawable.dummy_cinema;
        } else if (RecordListParser.CODE_7.equals(category)) {
            return R.drawable.dummy_anime;
        } else if (RecordListParser.CODE_8.equals(category)) {
            return R.drawable.dummy_culture;
        } else if (RecordListParser.CODE_9.equals(category)) {
            return R.drawable.dummy_theater;
        } else if (RecordListParser.CODE_A.equals(category)) {
            return R.drawable.dummy_hobby;
        } else if (RecordListParser.CODE_B.equals(category)) {
            return R.drawable.dummy_welfare;
        } else if (RecordListParser.DEFAULT_EMPTY.equals(category)) {
            Integer integer = dummyImageCache.get(buildCacheKey(data));
            if (null != integer) return integer;
        } else {
            return R.drawable.dummy_no;
        }
        // ランダム取得
        int r = getRandomDummyResId();
        dummyImageCache.put(buildCacheKey(data), r);
        return r;
    }

    public int getRandomFutureDummyResId() {
        TypedArray dummyChannel = context.getResources().obtainTypedArray(R.array.future_dummy_channel);
        // Math.random() is in [0, 1), so times 4 it is in [0, 4) and floor gives index 0 to 3;
        // 0.73 gives 2.92, so index 2. An index the array lacks, or a slot that is not a resource,
        // yields the fallback.
        double random = Math.random() * 4.0f;
        int resId = dummyChannel.getResourceId((int) Math.floor(random), R.drawable.dummy_no_f);
        // recycle hands the TypedArray back to the resources, so it must not be read after this.
        dummyChannel.recycle();
        return resId;
    }

    /**
     * Same random pick as getRandomFutureDummyResId, drawn from dummy_channel with dummy_no as the
     * fallback.
     */
    public int getRandomDummyResId() {
        TypedArray dummyChannel = context.getResources().obtainTypedArray(R.array.dummy_channel);
        double random = Math.random() * 4.0f;
        int resId = dummyChannel.getResourceId((int) Math.floor(random), R.drawable.dummy_no);
        dummyChannel.recycle();
        return resId;
    }

    // ダミー画像表示に切り替えて再描画する
    public void markItemUpdated(int position) {
        // Positions past the end are ignored, for example when the list was replaced before a URL
        // request finished.
        if (position >= items.size()) return;
        final Object item = items.get(position);
        // Only SettingsData rows change; a Flag row is left alone. The secure field is set on the
        // item object itself, so it stays with that object until the field changes.
        if (item instanceof SettingsData) {
            ((SettingsData) item).secure = true;
            notifyItemChanged(position);
        }
    }

    /**
     * Called from onBindViewHolder whenever a Flag row is bound, and public so other code can fire
     * the same callback.
     */
    public void notifyEmpty() {
        if (null != emptyListener) {
            emptyListener.onEmpty();
        }
    }

    /**
     * Has one callback, invoked each time the empty-state row is bound.
     */
    public interface EmptyListener {
        void onEmpty();
    }
}
