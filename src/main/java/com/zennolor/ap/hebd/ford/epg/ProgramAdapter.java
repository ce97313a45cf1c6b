/*
 * Feeds EPG program cells to a RecyclerView from one flat list, while also filing each program in
 * a grid indexed by channel, broadcast day and start hour. setTimeSlots maps each date number to a
 * day index and must run before setPrograms, which rebuilds the grid and the list. It must also
 * come before addPrograms, which appends to channels already in the grid. Each program's position
 * equals its index in the flat list, so the notify calls and getProgramIdsInRange use it directly.
 * Binding scales the stored unzoomed heights by the metrics' zoomed line height; setMetrics and
 * setCurrentTime must be called before the first bind.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * EPG番組グリッドのAdapter。
 * チャンネル×日×時のグリッド構造を管理する。
 */
public class ProgramAdapter extends RecyclerView.Adapter {

    private Activity activity;

    /**
     * Next flat position to hand out; buildGrid resets it and appendToGrid continues from it.
     */
    private int flatIndex = 0;

    private ArrayList<Program> programs;

    /**
     * Unzoomed row height in pixels; the divisor for the zoom scale in bindProgram.
     */
    private float defaultLineHeight = 0;

    /**
     * grid.get(channel).get(day).get(hour) lists the programs starting in that hour; each day
     * always has 24 hour lists.
     */
    private ArrayList<ArrayList<ArrayList<ArrayList<Program>>>> grid;
    /**
     * Maps a date number from setTimeSlots to its day index in the grid.
     */
    private HashMap<Integer, Integer> timeIndexMap = new HashMap<>();
    private ArrayList<Integer> timeSlots = new ArrayList<>();
    private EpgMetrics metrics;
    ProgramClickListener listener;
    private String currentTime;

    /**
     * Spaces prepended to the title when the reserve or progress flag image is shown.
     */
    private final String reservedPrefix = "     ";
    private final String progressPrefix = "           ";

    /**
     * Values compared with Program.getGenre() in bindProgram to pick a background.
     */
    private final String doramaGenreCode = "3";
    private final String movieGenreCode = "6";
    private final String sportsGenreCode = "1";
    private final String musicGenreCode = "4";
    private final String animeGenreCode = "7";

    public ProgramAdapter(Activity activity) {
        grid = new ArrayList<>();
        programs = new ArrayList<>();
        this.activity = activity;
        defaultLineHeight = this.activity.getResources().getDimension(R.dimen.epg_line_default_size);
    }

    /**
     * Sets the row span from listData positions of start and end. A missing key fails on unboxing
     * and is swallowed, returning false. Returns true only when the span changed; it then stores
     * the pixel height and calls notifyItemChanged with the flat position.
     */
    private boolean updateProgramSpan(HashMap<String, Integer> listData, Program target) {

        try {
            int start   = listData.get(target.getStartTime());
            int end     = listData.get(target.getEndTime());
            // Example: listData rows 5 and 8 give a span of 3, stored as 3 unzoomed line heights;
            // zoom is applied later when the cell is bound.
            int rowSpan = end - start;

            if (target.getRowSpan() != rowSpan) {
                target.setRowSpan(rowSpan);

                int newHeight = (int)(rowSpan * activity.getResources().getDimension(R.dimen.epg_line_default_size));
                target.setLayoutHeight(newHeight);
                notifyItemChanged(target.getPosition());
                return true;
            }

        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Builds grid[channel][day][hour]. The day count comes from timeIndexMap, so setTimeSlots must
     * run first. Each program gets a running flat index via setPosition, equal to its position
     * in the returned list.
     */
    private ArrayList<Program> buildGrid(ArrayList<ArrayList<Program>> data) {

        ArrayList<Program> retData = new ArrayList<>();

        flatIndex = 0;
        grid.clear();

        for (int index = 0; index < data.size(); ++index) {

            ArrayList<ArrayList<ArrayList<Program>>> Days = new ArrayList<>();

            // Every channel gets one day list per mapped date, even for days with no programs.
            for (int timeIndex = 0; timeIndex < timeIndexMap.size(); ++timeIndex) {

                ArrayList<ArrayList<Program>> Times = new ArrayList<>();

                for (int hourIndex = 0; hourIndex < 24; ++hourIndex) {
                    Times.add(new ArrayList<Program>());
                }

                Days.add(Times);
            }

            for (int programIndex = 0; programIndex < data.get(index).size(); ++programIndex) {

                Program program = data.get(index).get(programIndex);

                // Packs year, month and day into one number, with month and day in the last four
                // decimal digits, for the timeIndexMap lookup.
                int key = (program.getYear() * 10000) + (program.getMonth() * 100) + program.getDay();

                int dayIndex = -1;

                if (timeIndexMap.get(key) != null) {
                    dayIndex = timeIndexMap.get(key);
                }

                int hourIndex = program.getHour();
                // Programs on an unmapped date still get a position and join the returned list, so
                // positions stay equal to list indexes; they are only left out of the grid.
                program.setPosition(flatIndex);
                if (dayIndex != -1) {
                    // getHour must be 0 to 23, or this throws.
                    Days.get(dayIndex).get(hourIndex).add(program);
                }
                ++flatIndex;

                retData.add(program);
            }

            grid.add(Days);
        }

        return retData;
    }

    private ArrayList<Program> appendToGrid(ArrayList<ArrayList<Program>> data) {

        ArrayList<Program> retData = new ArrayList<>();

        // Channel i of data is filed into existing grid channel i, so data may not have more
        // channels than the grid.
        for (int index = 0; index < data.size(); ++index) {

            for (int programIndex = 0; programIndex < data.get(index).size(); ++programIndex) {

                Program program = data.get(index).get(programIndex);

                int key = (program.getYear() * 10000) + (program.getMonth() * 100) + program.getDay();

                int dayIndex = -1;

                if (timeIndexMap.get(key) != null) {
                    dayIndex = timeIndexMap.get(key);
                }

                int hourIndex = program.getHour();
                // Continues the numbering from the last build or append, matching the addAll in
                // addPrograms.
                program.setPosition(flatIndex);

                if (dayIndex != -1) {
                    grid.get(index).get(dayIndex).get(hourIndex).add(program);
                }

                ++flatIndex;

                retData.add(program);
            }
        }

        return retData;
    }

    @Override public int getItemCount() {
        return programs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * 指定日時のVISIBLE範囲に含まれるプログラムIDを収集する。
     */
    public ArrayList<Integer> getProgramIdsInRange(String time, int top, int count, int offset) {
        ArrayList<Integer> programIds = new ArrayList<>();

        if (timeSlots.size() == 0) {
            return programIds;
        }

        Calendar calcDay = ObjectCopier.parseCalendar(time);
        // Upper edge is offset + 3 hours after time; Calendar rolls into the next date when
        // needed, e.g. hour 22 plus 3 becomes hour 1 of the following date.
        calcDay.add(Calendar.HOUR_OF_DAY, offset + 3);
        int maxDate = ObjectCopier.toDateNumber(calcDay);
        int toHour = calcDay.get(Calendar.HOUR_OF_DAY);
        // Past the last slot, the window stops at hour 23 of the last slot date.
        if (timeSlots.get(timeSlots.size() - 1) < maxDate) {
            maxDate = timeSlots.get(timeSlots.size() - 1);
            toHour = 23;
        }

        calcDay = ObjectCopier.parseCalendar(time);
        // Lower edge is 2 hours before time, clamped to hour 0 of the first slot date.
        calcDay.add(Calendar.HOUR_OF_DAY, -2);
        int fromHour = calcDay.get(Calendar.HOUR_OF_DAY);
        int minDate = ObjectCopier.toDateNumber(calcDay);
        if (timeSlots.get(0) > minDate) {
            minDate = timeSlots.get(0);
            fromHour = 0;
        }

        // Channel rows run from 3 above top to 3 past the last visible row, clamped to the
        // existing channels; e.g. top 5 and count 4 give rows 2 to 12.
        int to = top + count + 3;
        int from = top - 3;

        int maxListSize = grid.size();

        if (maxListSize == 0) {
            return programIds;
        }

        if (from < 0) {
            from = 0;
        }
        if (from >= maxListSize) {
            from = maxListSize - 1;
        }

        if (to < 0) {
            to = 0;
        }

        if (to >= maxListSize) {
            to = maxListSize - 1;
        }

        // A date missing from timeIndexMap ends the search with an empty list.
        Integer minDays = timeIndexMap.get(minDate);
        Integer maxDays = timeIndexMap.get(maxDate);

        if (minDays == null) {
            return programIds;
        }

        if (maxDays == null) {
            return programIds;
        }

        for (int index = from; index <= to; ++index) {

            Program firstProgram = null;

            // Middle days cover hours 0 to 23; only the first and last days are cut to fromHour
            // and toHour.
            for (int dayIndex = minDays; dayIndex <= maxDays; ++dayIndex) {

                int currentMinHour = 0;
                if (dayIndex == minDays) {
                    currentMinHour = fromHour;
                }

                int currentMaxHour = 23;
                if (dayIndex == maxDays) {
                    currentMaxHour = toHour;
                }

                for (int hour = currentMinHour; hour <= currentMaxHour; ++hour) {

                    ArrayList<Program> hourData = grid.get(index).get(dayIndex).get(hour);

                    for (int prIndex = 0; prIndex < hourData.size(); ++prIndex) {
                        programIds.add(hourData.get(prIndex).getPosition());
                    }

                    if (firstProgram == null && hourData.size() > 0) {
                        firstProgram = hourData.get(0);
                    }
                }
            }

            // When nothing starts inside the window, walk back from the hour before fromHour
            // across earlier days down to day 0 and add the latest program found, at most one per
            // channel. With fromHour 0, the first day's loop is skipped and the search starts at
            // hour 23 of the day before.
            if (firstProgram == null) {
                boolean progExist = false;

                for (int dayIndex = minDays; dayIndex >= 0; --dayIndex) {

                    int currentMaxHour = 23;

                    if (dayIndex == minDays) {
                        currentMaxHour = fromHour - 1;
                    }

                    for (int hour = currentMaxHour; hour >= 0; --hour) {

                        ArrayList<Program> hourData = grid.get(index).get(dayIndex).get(hour);

                        if (hourData.size() > 0) {
                            programIds.add(hourData.get(hourData.size() - 1).getPosition());
                            progExist = true;
                            break;
                        }
                    }

                    if (progExist) {
                        break;
                    }
                }
            } else {

                // Otherwise also add the program before the first one found, when there is one.
                Program backProgram = firstProgram.getPrevious();

                if (backProgram != null) {
                    programIds.add(backProgram.getPosition());
                }
            }
        }

        return programIds;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        bindViewHolder((ProgramViewHolder)viewHolder, index);
    }


    public void setMetrics(EpgMetrics metrics) {
        this.metrics = metrics;
    }

    public void setListener(ProgramClickListener listener) {
        this.listener = listener;
    }

    public void layoutProgramView(ProgramViewHolder holder, int index) {
        Program program = programs.get(index);
        ProgramView programView = (ProgramView) holder.itemView;

        // The column's current index is added before scaling, so it is scaled along with the rest
        // of Y.
        int programLayoutY = program.getLayoutY() + program.getServiceColumn().getCurrentIndex();
        int programLayoutHeight = program.getLayoutHeight();
        float newLineHeight = metrics.getZoomedLineHeight();
        float textHeightPerLine = metrics.getLineHeight();
        float scaleFactor = newLineHeight / activity.getResources().getDimension(R.dimen.epg_line_default_size);
        programLayoutHeight = (int)(programLayoutHeight * scaleFactor);
        programLayoutY = (int)(programLayoutY * scaleFactor);
        programView.setLayoutY(programLayoutY);
        programView.setLayoutHeight(programLayoutHeight);
        programView.setTextHeightPerLine(textHeightPerLine);

        int maxLines = programLayoutHeight / metrics.getLineHeight();
        // A cell shorter than one text line still shows one line.
        if (maxLines == 0) {
            maxLines = 1;
        }

        holder.titleView.setLines(maxLines);

        ViewGroup.LayoutParams layoutParams = programView.getLayoutParams();
        layoutParams.height = (int)(program.getRowSpan() * newLineHeight);

        programView.setLayoutParams(layoutParams);
    }


    public void setCurrentTime(String now) { currentTime = now; }
    public void setPrograms(ArrayList<ArrayList<Program>> data) {
        // Needs setTimeSlots first, since buildGrid sizes the days from timeIndexMap.
        programs = buildGrid(data);
        notifyDataSetChanged();
    }

    /**
     * Re-measures only programs flagged as crossing a day or with an unknown end. A flag is
     * cleared only when its update changes the span. If both flags are set and the first update
     * succeeds, the second sees an unchanged span and leaves endUnknown set.
     */
    public void updateAllSpans(HashMap<String, Integer> listData) {

        for (int index = 0; index < programs.size(); ++index) {

            Program current = programs.get(index);
            if (current.isCrossesDay()) {
                if (updateProgramSpan(listData, current)) {
                    current.setCrossesDay(false);
                }
            }

            if (current.isEndUnknown()) {
                if (updateProgramSpan(listData, current)) {
                    current.setEndUnknown(false);
                }
            }
        }
    }

    public void bindProgram(ProgramViewHolder viewHolder, int index) {

        Program program = programs.get(index);
        ProgramView programView = (ProgramView) viewHolder.itemView;

        String title = program.getTitle();
        String startTime = program.getStartTime();
        String endTime = program.getEndTime();
        String genre = program.getGenre();
        String summary = program.getSummary();
        String extra = program.getExtra();
        String imageUrl = program.getImageUrl();

        // Both times are parsed as long numbers, so currentTime must be set and numeric; a program
        // is past when it ends before now.
        boolean isHistory = Long.valueOf(endTime) < Long.valueOf(currentTime);
        programView.setBackgroundResource(R.drawable.program_divider);
        // Holders are recycled, so both flags are hidden here and shown again only below.
        viewHolder.reserveFlagView.setVisibility(View.INVISIBLE);
        viewHolder.progressFlagView.setVisibility(View.INVISIBLE);

        viewHolder.startTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.getTextSize());
        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.getTextSize());
        // Takes the two characters at indices 10 and 11, so startTime needs at least 12
        // characters.
        String programTime = startTime.substring(10, 12);

        // Past programs without extra data are grayed out, left without text and made unclickable.
        if (isHistory && extra == null) {

            programView.setBackgroundResource(R.drawable.program_grayout_divider);
            viewHolder.titleView.setText(null);
            viewHolder.startTimeView.setText(null);
            viewHolder.startTimeView.setVisibility(View.GONE);
            viewHolder.setClickable(false);
            programView.setStartMinute(null);
        } else {
            viewHolder.titleView.setText(title);

            // Unmatched or null genres keep the plain background set above.
            if (genre != null) {
                if (genre.equals(animeGenreCode)) {
                    programView.setBackgroundResource(R.drawable.program_anime_divider);
                } else if (genre.equals(doramaGenreCode)) {
                    programView.setBackgroundResource(R.drawable.program_dorama_divider);
                } else if (genre.equals(movieGenreCode)) {
                    programView.setBackgroundResource(R.drawable.program_movie_divider);
                } else if (genre.equals(sportsGenreCode)) {
                    programView.setBackgroundResource(R.drawable.program_sports_divider);
                } else if (genre.equals(musicGenreCode)) {
                    programView.setBackgroundResource(R.drawable.program_music_divider);
                }
            }

            viewHolder.startTimeView.setText(programTime);
            viewHolder.startTimeView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setTextColor(Color.BLACK);
            viewHolder.setClickable(true);

            programView.setStartMinute(programTime);
        }

        // Runs after the history branch, so the progress or reserve state applies to past programs
        // too. Progress wins when both imageUrl and summary are set, and the reserved background
        // replaces any genre or gray one.
        if (imageUrl != null) {
            viewHolder.progressFlagView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_loading));
            viewHolder.progressFlagView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(progressPrefix + title);
        } else if (summary != null) {
            viewHolder.reserveFlagView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_rsv));
            viewHolder.reserveFlagView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(reservedPrefix + title);
            viewHolder.titleView.setTextColor(Color.WHITE);
            programView.setBackgroundResource(R.drawable.program_reserved_divider);
        }

        int programLayoutX = program.getLayoutX();
        int programLayoutY = program.getLayoutY() + program.getServiceColumn().getCurrentIndex();
        int programLayoutWidth = program.getLayoutWidth();
        int programLayoutHeight = program.getLayoutHeight();

        float newLineHeight = metrics.getZoomedLineHeight();
        float textHeightPerLine = metrics.getLineHeight();
        // Same scaling as layoutProgramView, using the cached default line height.
        float scaleFactor = newLineHeight / defaultLineHeight;

        programLayoutHeight = (int)(programLayoutHeight * scaleFactor);
        programLayoutY = (int)(programLayoutY * scaleFactor);

        int maxLines = programLayoutHeight / metrics.getLineHeight();
        if (maxLines == 0) {
            maxLines = 1;
        }

        programView.setLayoutX(programLayoutX);
        programView.setLayoutY(programLayoutY);
        programView.setLayoutWidth(programLayoutWidth);
        programView.setLayoutHeight(programLayoutHeight);
        programView.setProgramData(program);
        programView.setTextHeightPerLine(textHeightPerLine);

        viewHolder.titleView.setLines(maxLines);
        // The reserve flag is a square one text line wide, padded by the scaled reserve padding.
        ViewGroup.LayoutParams layoutParams = viewHolder.reserveFlagView.getLayoutParams();
        layoutParams.width = metrics.getLineHeight();
        layoutParams.height = metrics.getLineHeight();
        viewHolder.reserveFlagView.setLayoutParams(layoutParams);
        int padding = metrics.getReservePadding();
        viewHolder.reserveFlagView.setPadding(padding, padding, padding, padding);

        ViewGroup.LayoutParams progressParams = viewHolder.progressFlagView.getLayoutParams();
        progressParams.height = metrics.getLineHeight();
        viewHolder.progressFlagView.setLayoutParams(progressParams);

        ViewGroup.LayoutParams programParams = programView.getLayoutParams();
        // Each cell is one column wide for the current text size and rowSpan zoomed lines tall.
        programParams.width  = (int)metrics.getScrollWidth();
        programParams.height = (int)(program.getRowSpan() * newLineHeight);

        programView.setLayoutParams(programParams);
    }

    public void addPrograms(ArrayList<ArrayList<Program>> data) {

        // oldSize is read before addAll, so notifyItemRangeInserted receives the first new position
        // and the count added.
        int oldSize = programs.size();
        ArrayList<Program> newData = appendToGrid(data);
        programs.addAll(newData);

        notifyItemRangeInserted(oldSize, newData.size());
    }

    public interface ProgramClickListener {
        void onProgramClick(Program program);
        void onProgramLongClick(Program program);
    }

    public ProgramViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.program_view, viewGroup, false);
        ProgramView programView = (ProgramView)view;
        // Views inside the cell are bound before the holder looks them up.
        programView.bindViews(activity);
        return new ProgramViewHolder(view);
    }

    public void bindViewHolder(ProgramViewHolder viewHolder, int index) {
        bindProgram(viewHolder, index);
    }

    /**
     * 指定されたプログラムのViewを更新する。
     */
    public void notifyProgramsChanged(ArrayList<Program> programs) {
        for (int index = 0; index < programs.size(); ++index) {
            // Each position is the program's index in the flat list, so this refreshes exactly
            // those cells.
            notifyItemChanged(programs.get(index).getPosition());
        }
    }

    public void setTimeSlots(ArrayList<String> slots) {
        timeIndexMap.clear();
        timeSlots.clear();
        // A repeated date keeps its last index in timeIndexMap but appears twice in timeSlots.
        // getProgramIdsInRange treats the first and last slots as the date range, so slots are
        // expected in ascending order; the grid is rebuilt only by the next setPrograms.
        for (int index = 0; index < slots.size(); ++index) {
            int date = ObjectCopier.parseDateInt(slots.get(index));
            timeIndexMap.put(date, index);
            timeSlots.add(date);
        }
    }

    public void clear() {
        // After this, addPrograms needs a setPrograms first, since it appends to existing
        // channels.
        programs.clear();
        grid.clear();
        notifyDataSetChanged();
    }

    public int getChannelCount() {
        return grid.size();
    }

    public class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;
        private TextView startTimeView;
        private ImageView reserveFlagView;
        private ImageView progressFlagView;
        /**
         * False for grayed-out past programs; both click handlers then do nothing.
         */
        private boolean clickable;

        public ProgramViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            titleView = (TextView)itemView.findViewById(R.id.program_name);
            startTimeView = (TextView)itemView.findViewById(R.id.program_starttime);
            reserveFlagView = (ImageView)itemView.findViewById(R.id.program_reserve_flag);
            progressFlagView = (ImageView)itemView.findViewById(R.id.program_progress_flag);
            clickable = true;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public void onClick(View view) {
            if (clickable) {
                ProgramView target = (ProgramView)view;
                Program targetProgram = target.getProgramData();
                // listener must be set through setListener before any click.
                listener.onProgramClick(targetProgram);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (clickable) {
                ProgramView target = (ProgramView)view;
                Program targetProgram = target.getProgramData();
                listener.onProgramLongClick(targetProgram);
                // Stops the parent from intercepting the rest of this touch gesture once the long
                // press is handled.
                target.requestDisallowInterceptTouchEvent(true);
                return true;
            }

            return false;
        }
    }
}
