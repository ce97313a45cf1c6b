/*
 * Lets the user choose between two keyword search methods in a panel that slides in from the
 * right. The method is held as one of the string constants from KeywordUpdateRequest: the "either"
 * row selects ext and the "all" row selects quality. onCreateView reads the starting value from
 * the arguments, wires both rows and draws the checkmarks. Each row click stores its constant,
 * redraws the marks and reports the value to the listener set through onActionSelected, which must
 * be set before any click.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.ap.hebd.ford.api4.KeywordUpdateRequest;
import com.zennolor.dokodemodiga.R;

public class SearchMethodSettingFragment extends BaseFragment {
    /**
     * Callback to the host: a back request from the return icon, and the newly chosen method
     * string after each row click.
     */
    public interface SearchMethodListener {
        public void onBack();
        public void onSearchMethodChanged(String type);
    }

    private SearchMethodListener searchMethodListener = null;
    private ImageView returnImage;
    private ImageView eitherCheck;
    private ImageView allCheck;
    private LinearLayout eitherLayout;
    private LinearLayout allLayout;
    /**
     * Starts as KeywordUpdateRequest.regulation, but onCreateView replaces it from the arguments
     * before anything reads it.
     */
    private String searchMethod = KeywordUpdateRequest.regulation;
    private int width = 0;

    /**
     * Packs the starting method string into the arguments read by onCreateView.
     */
    public static SearchMethodSettingFragment newInstance(String searchMethodType) {
        SearchMethodSettingFragment f = new SearchMethodSettingFragment();
        Bundle args = new Bundle();
        args.putString("searchMethodType", searchMethodType);
        f.setArguments(args);
        return f;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Slides in from the right on open and out to the right on close, 200 ms each, using the
        // width captured in onCreateView.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator ox = ObjectAnimator.ofFloat(getView(), "x", width, 0);
                ox.setDuration(200);
                return ox;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator ox = ObjectAnimator.ofFloat(getView(), "x", 0, width);
                ox.setDuration(200);
                return ox;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_favorite_search_method_setting, container, false);

        // Requires a non-null container; its width becomes the slide distance.
        width = container.getWidth();

        Bundle args = getArguments();
        // Must be non-null, since updateCheckmarks calls equals on it.
        searchMethod = args.getString("searchMethodType");

        returnImage = (ImageView) v.findViewById(R.id.search_method_setting_return_img);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchMethodListener.onBack();
            }
        });

        eitherCheck = (ImageView) v.findViewById(R.id.include_either_check);
        allCheck = (ImageView) v.findViewById(R.id.include_all_check);

        eitherLayout = (LinearLayout) v.findViewById(R.id.include_either_layout);
        eitherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking a row that is already chosen still redraws and reports the same value
                // again.
                searchMethod = KeywordUpdateRequest.ext;
                updateCheckmarks();
                searchMethodListener.onSearchMethodChanged(searchMethod);
            }
        });

        allLayout = (LinearLayout) v.findViewById(R.id.include_all_layout);
        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchMethod = KeywordUpdateRequest.quality;
                updateCheckmarks();
                searchMethodListener.onSearchMethodChanged(searchMethod);
            }
        });

        updateCheckmarks();

        return v;
    }

    public void onActionSelected(SearchMethodListener listener) {
        searchMethodListener = listener;
    }

    private void updateCheckmarks() {
        // Exactly one mark shows for ext or quality; any other value, such as regulation, changes
        // neither mark, so both keep the visibility set in the layout.
        if(searchMethod.equals(KeywordUpdateRequest.ext)) {
            eitherCheck.setVisibility(View.VISIBLE);
            allCheck.setVisibility(View.INVISIBLE);
        } else if(searchMethod.equals(KeywordUpdateRequest.quality)) {
            eitherCheck.setVisibility(View.INVISIBLE);
            allCheck.setVisibility(View.VISIBLE);
        }
    }
}
