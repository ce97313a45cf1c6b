/*
 * Requests either a page of articles or one article by id, then maps the JSON reply into an
 * ArticleListResult. Both constructors set the same things: Basic authorization from the decrypted
 * stored device id, the URL from the build id plus a fixed path, a 30-second timeout, and form
 * fields that include the device model as onetimekey. They differ only in articleid, count, index
 * and genre. buildResult, the AsyncRequestTask hook, passes the reply text to parseJson. parseJson
 * turns each record into a ShareDetails and skips records that fail to parse.
 */
package com.zennolor.ap.hebd.ford.api2.article;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.share.ShareDetails;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 記事一覧取得 APIリクエスト用
 */
public class ArticleListRequest extends AsyncRequestTask {
	
	private static final String TAG = ArticleListRequest.class.getSimpleName();
	
	private final String articlePath = "dd/api/2016-10-05/articlelisting.do";
	final String errorCodeKey = "error_code";
	final String errorMsgKey = "error_msg";
	final String countKey = "count";
	final String recordKey = "record";
	final String articleIdKey = "articleid";
	final String titleKey = "title";
	final String categoryKey = "category";
	final String genreKey = "genre";
	final String dateKey = "date";
	final String imageKey = "image";
	final String detailKey = "detail";
	final String relatedLinkKey = "relatedlink";
	final String urlKey = "url";
	final String captionKey = "caption";
	final String linkKey = "link";
	final String chNameKey = "chname";
	final String keywordsKey = "kws";
	final String mainTitleKey = "mtitle";

	private final String articleUrl;
	
	/**
	 * The value is sent as the genre form field, and ALL sends an empty string.
	 */
	public enum ArticleGenre {
		ALL(""),
		DRAMA("0"),
		ANIME("1");
		private final String value;
		
		private ArticleGenre(String value) {
			this.value = value;
		}
		public String getValue() { return value; }
	}

	/**
	 * count and index go out as decimal strings with an empty articleid. A null genre throws at
	 * getValue().
	 */
	public ArticleListRequest(final Context context, int count, int index, ArticleListRequest.ArticleGenre genre, final Callback callback, final Object extra)
	{
		super(context, callback, extra);
		
		String password = AppPreferences.getEncDeviceId();		
		password = AppPreferences.decryptBase64Aes(password);

		// Only a ForDigaApplication works here; any other Context throws ClassCastException.
		ForDigaApplication appContext = (ForDigaApplication)context;
		
		articleUrl = appContext.getBuildId() + articlePath;
		String onetimekey = ForDigaApplication.getInstance().getDeviceModel();
		
		super.setUrl(articleUrl);
		super.setTimeout(30000);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic "+Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", onetimekey);
		super.addFormField("articleid", "");
		super.addFormField("count", String.valueOf(count));
		super.addFormField("index", String.valueOf(index));
		super.addFormField("genre", genre.getValue());
	}

	/**
	 * 単一記事取得リクエスト用コンストラクタ
	 */
	public ArticleListRequest(Context context, String articleId, final Callback callback, final Object extra) {
		// This form sends no genre field, and count and index are fixed at 1 and 0.
		super(context, callback, extra);

		// Same credential handling as the listing constructor: the decrypted id alone is
		// Base64-encoded into the Basic header.
		String password = AppPreferences.getEncDeviceId();
		password = AppPreferences.decryptBase64Aes(password);

		ForDigaApplication appContext = (ForDigaApplication)context;

		articleUrl = appContext.getBuildId() + articlePath;
		String onetimekey = appContext.getDeviceModel();

		super.setUrl(articleUrl);
		super.setTimeout(30000);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic "+Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", onetimekey);
		super.addFormField("articleid", articleId);
		super.addFormField("count", "1");
		super.addFormField("index", "0");
	}

    /**
     * Always returns a result object. status keeps its default of NG when the reply has no status
     * field. A status other than OK or NG is copied, and nothing else is filled in.
     */
    public ArticleListResult parseJson(String str) {
        ArticleListResult rec = new ArticleListResult();
        try {
            JSONObject jsonObj = new JSONObject(str);

            if (jsonObj.has("status") == true) {
                rec.status = jsonObj.getString("status");
                if (rec.status.equals("NG") == true) {
                    // On NG both error fields are required. If either is missing, the exception
                    // reaches the outer catch, which still reports NG.
                    rec.errorCode = jsonObj.getString("error_code");
                    rec.errorMsg = jsonObj.getString("error_msg");
                    return rec;
                } else if (rec.status.equals("OK") == true) {
                    // count is the server's figure, parsed from a string. A non-numeric value
                    // throws to the outer catch before any record is read.
                    rec.count = Integer.parseInt(jsonObj.getString("count"));
                    JSONArray articles = jsonObj.getJSONArray("record");
                    for (int i = 0; i < articles.length(); i++) {
                        ShareDetails details = null;
                        // Each record has its own try, so a bad record is skipped and the loop
                        // moves on to the next.
                        try {
                            JSONObject jsonArticle = articles.getJSONObject(i);
                            details = new ShareDetails();
                            // Reply fields are stored under different names: articleid in title,
                            // title in artist, category in album, image in coverUrl and detail in
                            // comment.
                            details.title = jsonArticle.getString("articleid");
                            details.artist = jsonArticle.getString("title");
                            details.album = jsonArticle.getString("category");
                            details.genre = jsonArticle.getString("genre");
                            details.date = jsonArticle.getString("date");
                            details.coverUrl = jsonArticle.getString("image");
                            details.comment = jsonArticle.getString("detail");
                            if (jsonArticle.has("relatedlink") == true) {
                                // Every relatedlink entry needs url and caption. A missing one
                                // throws before the record is added, so the whole record is
                                // dropped.
                                JSONArray parameters = jsonArticle.getJSONArray("relatedlink");
                                if (parameters != null) {
                                    for (int p = 0; p < parameters.length(); p++) {
                                        String url = ((JSONObject) parameters.get(p)).getString("url");
                                        String caption = ((JSONObject) parameters.get(p)).getString("caption");
                                        ShareDetails.ShareParameter param = new ShareDetails.ShareParameter(url, caption);
                                        details.parameters.add(param);
                                    }
                                }
                            }
                            // link
                            details.link = jsonArticle.getString("link");

                            // chname
                            details.channelName = jsonArticle.has("chname") ? jsonArticle.getString("chname") : "";

                            // The record is added before its tags are read. A failure inside kws
                            // therefore keeps the record, with only the tags read so far.
                            rec.articles.add(details);

                            // タグ処理
                            if (jsonArticle.has("kws") == true) {
                                // タグを追加
                                JSONArray keywords = jsonArticle.getJSONArray("kws");
                                for (int t = 0; t < keywords.length(); t++) {
                                    String keyword = keywords.getString(t);
                                    details.tags.add(keyword);
                                }
                            }

                        } catch (Exception e) {

                        }
                    }
                    // size counts the records actually parsed, so it is smaller than count when
                    // records were skipped.
                    rec.size = rec.articles.size();

                }
            }
        } catch (Exception je) {
            // Malformed JSON or a missing record array also ends here. errorCode and errorMsg stay
            // empty unless they were read first.
            rec.status = "NG";
        }
        return rec;
    }
    
    /**
     * With these defaults, a reply that was never parsed reads as NG with zero counts and an empty
     * list.
     */
    public class ArticleListResult extends TaskResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public int count = 0;
        public int size = 0;
        public ArrayList<ShareDetails> articles = new ArrayList<ShareDetails>();

		public ArticleListResult() {
			super();
		}
    }
    
	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> data, String text)
	{
		// All reply handling goes through parseJson, so buildResult never returns null.
		ArticleListResult result = parseJson(text);
		return result;
	}
}
