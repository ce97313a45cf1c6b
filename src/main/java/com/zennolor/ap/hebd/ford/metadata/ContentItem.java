/*
 * Base metadata for a DLNA object: content kind, origin, title and four dates parsed from text,
 * with media getters that return null, false or UNKNOWN so subclasses can override them. All four
 * date setters share one static formatter under a lock and store null when the text does not
 * parse; only the start and end setters print the stack trace.
 */
package com.zennolor.ap.hebd.ford.metadata;

import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ContainerKind;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ObjectType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DLNAのコンテンツに関する情報
 */
public class ContentItem {
    /**
     * コンテンツ種別
     */
    protected DlnaConstants.ContainerKind contentsType;
    /**
     * コンテンツタイトル
     */
    protected String title;
    protected Date createdDate;
    protected Date modifiedDate;
    /**
     * 開始日時
     */
    protected Date startDate;
    /**
     * 終了日時
     */
    protected Date endDate;
    /**
     * SimpleDateFormat keeps mutable parse state, so every use here synchronizes on this shared
     * instance; it reads year-month-day, a literal T, then hours, minutes and seconds.
     */
    private static final SimpleDateFormat dfCdsDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN);
    private Origin origin;

    /**
     * コンストラクタ
     */
    public ContentItem() {
    }

    /**
     * コンストラクタ
     */
    public ContentItem(DlnaConstants.ContainerKind contentsType, Origin origin) {
        this.contentsType = contentsType;
        this.origin = origin;
    }

    /**
     * 開始日時を文字列形式で設定します。
     */
    public void setStartDate(String src) {
        try
        {
            synchronized (dfCdsDate) { this.startDate = dfCdsDate.parse(src); }
        } catch (ParseException e) {
            // A failed parse clears any earlier value rather than keeping it, so callers see null
            // for bad text.
            this.startDate = null;
            e.printStackTrace();
        }
    }

    /**
     * 終了日時を文字列形式で設定します。
     */
    public void setEndDate(String src) {
        try
        {
            synchronized (dfCdsDate) { this.endDate = dfCdsDate.parse(src); }
        } catch (ParseException e) {
            this.endDate = null;
            e.printStackTrace();
        }
    }

    /**
     * タイトルを取得します。
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 開始日時を取得します。
     */
    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * 終了日時を取得します。
     */
    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * メディア種別
     */

    public ObjectType getMediaKind() {
        // TvContentItem overrides this by scanning its resources.
        return ObjectType.UNKNOWN;
    }

    /**
     * コンテンツのMIMEタイプ
     */

    public String getMimeType() {
        return null;
    }

    /**
     * ビットレート
     */

    public String getBitrate() {
        return null;
    }

    /**
     * リソースURL
     */
    public String getResourceUrl() {
        return null;
    }

    /**
     * サムネイルリソース有無
     * <ul>
     * <li>true---サムネイルリソースあり</li>
     * <li>false---サムネイルリソースなし</li>
     * </ul>
     */
    public boolean hasThumbnail() {
        return false;
    }

    /**
     * フォーマット
     */
    public String getFormatName() {
        return null;
    }

    /**
     * ID
     */

    public String getId() {
        return null;
    }

    public String getSource() {
        return null;
    }

    public String getArtistName() {
        return null;
    }

    /**
     * Compares against the container kind, so a null contents type, as left by the no-argument
     * constructor, counts as not a container.
     */
    public boolean isContainer() {
        return this.contentsType == ContainerKind.CONTENTS_TYPE_CONTAINER;
    }

    /**
     * タイトルを設定します。
     */
    public void setTitle(String title) {
        this.title = title;
    }


    public boolean isLocal() {
        // The no-argument constructor leaves origin null, so such items are not local.
        return this.origin == Origin.LOCAL;
    }

    public void setCreatedDate(String src) {
        try
        {
            synchronized (dfCdsDate) { this.createdDate = dfCdsDate.parse(src); }
        } catch (ParseException e) {
            // Unlike the start and end setters, failures here are silent.
            this.createdDate = null;
        }
    }

    public void setModifiedDate(String src) {
        try
        {
            synchronized (dfCdsDate) { this.modifiedDate = dfCdsDate.parse(src); }
        } catch (ParseException e) {
            this.modifiedDate = null;
        }
    }


    /**
     * コンテンツの生成元種別
     */
    public static enum Origin
    {
        /**
         * TvContentItem always passes TV; isLocal is true only for LOCAL.
         */
        LOCAL, TV;
    }
}
