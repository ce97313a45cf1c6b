/*
 * Shows a guidance screen in which matched text links to the support URL, with a Next button, and
 * slides horizontally by the container width on open and close. Creating the view starts the
 * inherited polling; onStop cancels it and onDetach resets it. Tapping Next calls notifyContinue.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pairging Induction Fragment
 */
public class PairingInductionFragment extends ListenableFragment implements View.OnClickListener {
    // URL
    private static final String linkUrl = UrlConstants.getDigaSupportUrl();
    // 次へボタン
    private TextView nextButton;
    // スライドの幅
    private int slideWidth = 0;
    // リンクテキスト
    private TextView hyperlinkView;
    // リンク対象文字列のパターン
    private Pattern hyperlinkPattern;

    /**
     * fragmentStart
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pairing_induction, container, false);

        // スライドの幅を取得
        slideWidth = container.getWidth();

        // WEB アドレスの設定
        hyperlinkView = (TextView) rootView.findViewById(R.id.hyperlink_exist);
        // The pattern comes from a string resource; each match in the text becomes a link.
        hyperlinkPattern = Pattern.compile(getString(R.string.hyperlink_character));
        // The filter ignores the matched text and always returns linkUrl, so every match opens the
        // same support address.
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return linkUrl;
            }
        };
        Linkify.addLinks(hyperlinkView, hyperlinkPattern, linkUrl, null, transformFilter);

        // 次へボタン
        nextButton = (TextView) rootView.findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        //ポーリング設定
        startPolling(getClass().getSimpleName());
        // Polling is registered under this class's simple name and then scheduled, on each
        // onCreateView.
        schedulePolling();

        return rootView;

    }

    /**
     * 遷移アニメーションを作成する。
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // 画面を開く時
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                // Slides in from x = slideWidth to 0 in 200 ms; slideWidth comes from the
                // container in onCreateView.
                ObjectAnimator enterAnim = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);
                enterAnim.setDuration(200);
                return enterAnim;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator exitAnim = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
                exitAnim.setDuration(200);
                return exitAnim;
            }
        }

        return super.onCreateAnimator(transit,enter,nextAnim);
    }

    /**
     * 次へボタン押下時の処理
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.next:
                // Next hands control on through the inherited notifyContinue; other ids are
                // ignored.
                notifyContinue();
                break;
            default:
                break;
        }
    }

    /**
     * フラグメントが離れる時の処理
     */
    @Override
    public void onDetach() {
        // onStop has already cancelled polling by this point; detaching also resets it.
        super.onDetach();

        // ポーリング終了
        resetPolling();
    }

    /**
     * onStopライフサイクル
     */
    @Override
    public void onStop() {
        super.onStop();

        //ポーリング終了
        cancelPolling();
    }


}


//END
