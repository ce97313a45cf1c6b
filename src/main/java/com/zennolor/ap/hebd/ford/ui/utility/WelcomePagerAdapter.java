/*
 * Feeds the pages of a welcome ViewPager, one per BitmapResource. Each page gets a fixed title,
 * optional top and bottom texts, and two image views that both show the page's bitmap and start
 * fully transparent. The last page also shows a "Continue" control that calls the listener's
 * onContinue. destroyItem clears the images and recycles that page's BitmapResource.
 * setPrimaryItem reports each change of the current page to the listener once.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.BitmapResource;
import com.zennolor.dokodemodiga.R;

import java.util.List;

/**
 * google pager adapter for welcome activity
 * ウエルカム・アクティビティー用のGoogleページャー・アダプタ
 */
public class WelcomePagerAdapter  extends PagerAdapter {
    // layout inflater for generating views
    // 動的ビュー生成用のレイアウト電流器
    LayoutInflater inflater = null;
    // text
    // テキスト
    private TextView titleText;
    /**
     * These view fields, like titleText, imageOne and imageTwo, are overwritten by each
     * instantiateItem call. They therefore point at the most recently built page, which is not
     * always the one on screen.
     */
    private TextView topText;
    private TextView bottomText;

    /**
     * Starts at -1 so that the first setPrimaryItem call always reports a page change.
     */
    private int currentPosition = -1;

    public interface WelcomePageListener {
        // page's animation has been completed
        // ページのアニメーションが完了した
        void onPageChanged(ViewGroup container, Object object, int position);
        // "continue" pressed on last page
        // 「続ける」が最後のページで押されました
        void onContinue();
    }
    private WelcomePageListener listener = null;

    // image resources used for animation
    // アニメーションで使う画像リソース
    private List<BitmapResource> pages;
    private ImageView imageOne;
    private ImageView imageTwo;
    /**
     * 構築
     * @param context
     * @param pages
     */
    public WelcomePagerAdapter(Context context, List<BitmapResource> pages, WelcomePageListener listener) {
        super();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.pages = pages;
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // 1.infrate view
        // 1.インフレートビュー
        ConstraintLayout page = (ConstraintLayout)inflater.inflate(R.layout.top_view, null);

        // set title
        // タイトルの設定
        titleText = (TextView) page.findViewById(R.id.welcome_text_top);
        titleText.setText(R.string.welcome_text_top);

        // set wrap text view
        // 当てはめテキストビューの設定
        topText = (TextView) page.findViewById(R.id.string_top);
        bottomText = (TextView) page.findViewById(R.id.string_bottom);

		BitmapResource imageRes = pages.get(position);
        int strTop = imageRes.getTagId();
        int strBottom = imageRes.getExtraId();
	    // A text id of 0 means no text, so the view is cleared; otherwise a recycled layout could
	    // keep stale text.
	    if (strTop != 0) {
            topText.setText(strTop);
        }
        else {
            topText.setText(null);
        }
        if (strBottom != 0) {
            bottomText.setText(strBottom);
        }
        else {
            bottomText.setText(null);
        }

        // set image view
        // 画像ビューの設定
        imageOne = (ImageView) page.findViewById(R.id.image_welcome_one);
        imageOne.setImageBitmap(imageRes.getBitmap(ForDigaApplication.getInstance()));

        // Both images start invisible at alpha 0.
        imageOne.setAlpha(0.0F);

        // set next image view
        // 次画像ビューの設定
        imageTwo = (ImageView) page.findViewById(R.id.image_welcome_two);
        imageTwo.setImageBitmap(imageRes.getBitmap(ForDigaApplication.getInstance()));

        imageTwo.setAlpha(0.0F);

        // show "Continue" for last page
        // 最後のページの"Continue"を表示
        if (position == pages.size() - 1){
            // Only the page at index size-1 wires the "Continue" control.
            TextView cont = page.findViewById(R.id.continue_bottom);
            cont.setVisibility(View.VISIBLE);
            cont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onContinue();
                    }
                }
            });
        }

        // 2.add to parent container
        // 2.親コンテナ追加
        container.addView(page);

        // The page itself is returned as the key object, which isViewFromObject compares by
        // identity.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;

        // free use resource
        // 使用リソース解放
        ImageView one = (ImageView) view.findViewById(R.id.image_welcome_one);
        // The bitmaps are detached from both views before the resource is recycled.
        one.setImageBitmap(null);
        ImageView two = (ImageView) view.findViewById(R.id.image_welcome_two);
        two.setImageBitmap(null);
        imageOne = null;

        BitmapResource res = pages.get(position);
        // Recycles the resource for this position; instantiateItem calls getBitmap on it again
        // when the page is rebuilt.
        res.recycle();

        // 1.remove from parent container
        // 1.親コンテナから削除
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return (view == (ConstraintLayout)object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this repeatedly for the same page, and the position check turns those
        // calls into one callback per actual change.
        if (currentPosition != position) {
            if (listener != null) {
                listener.onPageChanged(container, object, position);
            }
            currentPosition = position;
        }
    }
}
