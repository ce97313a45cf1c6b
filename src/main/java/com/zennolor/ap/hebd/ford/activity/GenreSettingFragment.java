/*
 * Shows a single-choice list of either top-level genres or the sub-genres of one genre, chosen by
 * genreType (0 or 1) from the arguments, in a panel that slides in from the right. onCreateView
 * reads the arguments and fills the label list from string-array resources, keeping a parallel
 * array of values. onViewCreated then attaches GenreAdapter, which draws one row per label and
 * checks the row whose value equals the current selection. A row click stores that value, passes
 * it to the listener and rebinds the whole list to move the checkmark. setListener must be called
 * before any click, since the handlers call the listener directly.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class GenreSettingFragment extends BaseFragment {
    /**
     * Host callbacks: the chosen genre value in list mode 0, the chosen sub-genre value in mode 1,
     * and a back request from the return icon.
     */
    public interface GenreSelectionListener {
        public void onGenreSelected(String genre);
        public void onSubGenreSelected(String subGenre);
        public void onGenreBack();

    }

    private GenreSelectionListener genreListener = null;
    private ImageView returnImage;
    private TextView titleText;
    private TextView sectionText;
    private RecyclerView genreList;
    /**
     * Container width from onCreateView, used as the slide distance in onCreateAnimator.
     */
    private int width = 0;
    /**
     * 0 lists top-level genres and 1 lists sub-genres; any other value leaves the title unset and
     * the list empty.
     */
    private int genreType = 0;

    /**
     * Display labels in row order; row i's stored value is at index i of the matching values
     * array.
     */
    private ArrayList<String> genreItems = new ArrayList<>();
    private ArrayList<String> subGenreItems = new ArrayList<>();
    private String[] genreValues;
    private String[] genreLabels;
    private String[] subGenreValues;
    private String[] subGenreLabels;
    /**
     * Genre and sub-genre values, not labels, compared against the values arrays to place the
     * checkmark.
     */
    private String selectedGenre;
    private String selectedSubGenre;

    /**
     * Both selections are passed as value strings; selectedGenreIndex also chooses which sub-genre
     * arrays load in mode 1.
     */
    public static GenreSettingFragment newInstance(int genreType, String selectedGenreIndex, String selectedSubGenreIndex) {
        GenreSettingFragment f = new GenreSettingFragment();
        Bundle args = new Bundle();
        args.putInt("genreType", genreType);
        args.putString("selectedGenreIndex", selectedGenreIndex);
        args.putString("selectedSubGenreIndex", selectedSubGenreIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads labels and values as parallel arrays; they must have the same length, because binding
     * reads genreValues at each label's position.
     */
    private void loadGenres() {
        genreLabels = getResources().getStringArray(R.array.genre_label);
        genreValues = getResources().getStringArray(R.array.genre_value);

        for(int i=0; i<genreLabels.length; i++) {
            genreItems.add(genreLabels[i]);
        }
    }

    private void loadSubGenres() {
        // selectedGenre must be non-null and one of these twelve codes, 0 to 9 then A and B; a
        // switch on a null String throws NullPointerException, and any other code loads no arrays.
        // For example, "3" loads the drama arrays.
        switch(selectedGenre) {
            case "0":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_news_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_news_value);
                break;
            case "1":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_sports_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_sports_value);
                break;
            case "2":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_wideshow_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_wideshow_value);
                break;
            case "3":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_drama_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_drama_value);
                break;
            case "4":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_music_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_music_value);
                break;
            case "5":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_variety_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_variety_value);
                break;
            case "6":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_movie_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_movie_value);
                break;
            case "7":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_anime_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_anime_value);
                break;
            case "8":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_documentary_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_documentary_value);
                break;
            case "9":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_theater_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_theater_value);
                break;
            case "A":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_hobby_education_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_hobby_education_value);
                break;
            case "B":
                subGenreLabels = getResources().getStringArray(R.array.sub_genre_welfare_label);
                subGenreValues = getResources().getStringArray(R.array.sub_genre_welfare_value);
                break;
        }

        // Copies the labels into the list that the adapter counts and draws.
        for(int i=0; i<subGenreLabels.length; i++) {
            subGenreItems.add(subGenreLabels[i]);
        }
    }

    public void setListener(GenreSelectionListener listener) {
        genreListener = listener;
    }

    /**
     * Same slide as the other setting panels: in from the right on open, out to the right on
     * close, 200 ms each.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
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

        View v = inflater.inflate(R.layout.fragment_favorite_genre_setting, container, false);

        // Requires a non-null container.
        width = container.getWidth();

        Bundle args = getArguments();
        genreType = args.getInt("genreType");
        selectedGenre = args.getString("selectedGenreIndex");
        selectedSubGenre = args.getString("selectedSubGenreIndex");

        returnImage = (ImageView) v.findViewById(R.id.genre_setting_return_img);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genreListener.onGenreBack();
            }
        });

        titleText = (TextView) v.findViewById(R.id.genre_setting_title);
        sectionText = (TextView) v.findViewById(R.id.section_text);
        genreList = (RecyclerView) v.findViewById(R.id.genre_list);

        // The data must be loaded here, before onViewCreated attaches the adapter that reads it.
        if(genreType==0) {
            titleText.setText(getString(R.string.select_genre));
            loadGenres();
        } else if(genreType==1) {
            titleText.setText(getString(R.string.select_sub_genre));
            loadSubGenres();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the item lists and value arrays are already filled when the
        // adapter is attached.
        genreList.setLayoutManager(new LinearLayoutManager(getActivity()));
        genreList.setAdapter(new GenreAdapter(getActivity()));
    }

    /**
     * Serves one of the two lists depending on genreType; both use the same cell layout and
     * holder.
     */
    private class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context = null;

        public GenreAdapter(Context context) {
            this.context = context;
        }

        /**
         * Row count follows the list mode: the genre labels in mode 0, the sub-genre labels in
         * mode 1, otherwise zero rows.
         */
        @Override
        public int getItemCount() {
            if(genreType==0) {
                return genreItems.size();
            } else if(genreType==1) {
                return subGenreItems.size();
            }
            return 0;
        }

        /**
         * Returns the list mode as the view type, so every row in one list gets the same type.
         */
        @Override
        public int getItemViewType(int position) {
            return genreType;
        }

        /**
         * The second argument is the view type that RecyclerView passes from getItemViewType; one
         * layout serves both modes, so it is not used.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.genre_list_cell, parent, false);
            return new GenreViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final GenreViewHolder vh = (GenreViewHolder) holder;
            if(genreType==0) {
                vh.nameText.setText(genreItems.get(position));

                // Compares values, not labels: with selectedGenre "3", only the row whose
                // genreValues entry is "3" shows the check, and the rest are INVISIBLE so every
                // row keeps its layout space.
                if(selectedGenre.equals(genreValues[position])) {
                    vh.checkImage.setVisibility(View.VISIBLE);
                } else {
                    vh.checkImage.setVisibility(View.INVISIBLE);
                }

                // A new listener is attached on every bind and captures this bind's position.
                vh.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedGenre = genreValues[position];
                        genreListener.onGenreSelected(selectedGenre);
                        // Rebinds every row so the previously checked row loses its mark and the
                        // clicked row gains it.
                        genreList.getAdapter().notifyDataSetChanged();
                    }
                });
            } else if(genreType==1) {
                vh.nameText.setText(subGenreItems.get(position));

                // Same check for sub-genres; selectedSubGenre must be non-null in this mode.
                if(selectedSubGenre.equals(subGenreValues[position])) {
                    vh.checkImage.setVisibility(View.VISIBLE);
                } else {
                    vh.checkImage.setVisibility(View.INVISIBLE);
                }

                vh.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedSubGenre = subGenreValues[position];
                        genreListener.onSubGenreSelected(selectedSubGenre);
                        genreList.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Holds the clickable row, its label text and its check image so they are looked up once per
     * cell rather than on every bind.
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder {
        private View layout;
        private TextView nameText;
        private ImageView checkImage;

        public GenreViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.genre_subgenre_layout);
            nameText = (TextView) view.findViewById(R.id.genre_subgenre_name);
            checkImage = (ImageView) view.findViewById(R.id.genre_subgenre_check_img);
        }
    }
}
